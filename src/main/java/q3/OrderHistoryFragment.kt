/*
 * Shows the client's orders in a list under a swipe refresh, and one order's details in a view
 * that takes the list's place. The shared state is shownOrder: showDetails sets it, consumeBack
 * clears it, and each reload of the orders shows that order's fresh copy again, so open details
 * stay current. Paying starts the payment activity for request 77, after which
 * handleActivityResult reloads from the server; canceling also reloads, repeating refills the
 * basket and writing feedback leaves the order in UiSaver for the reviews screen.
 */
package q3

import adapter.HistoryAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.feedback.OrderFeedback
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.specialOffers.SpecialOfferTypeParser
import com.norneno.data.pref.UserPref
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.command.CancelOrderCommand
import com.norneno.domain.command.GetOrderHistoryCommand
import com.norneno.presentation.feature.history.view.HistoryDetailsViewImpl
import com.norneno.presentation.feature.main.activity.MainActivity
import extensions.setVisible
import payment.PaymentActivity
import state.UiSaver
import widgetrefresh.WidgetRefreshIntent
import z3.BackPressConsumer

/**
 * The order history screen: the client's orders, and one order's details over the list (back
 * closes them). A client without a session is sent to log in, as the profile entry does.
 */
class OrderHistoryFragment : Fragment(R.layout.fragment_order_history), BackPressConsumer {

    /**
     * The adapter's second callback value is not used; only the order id goes to pay.
     */
    private val adapter = HistoryAdapter(::showDetails) { orderId, _ -> pay(orderId) }
    private var shownOrder: Order? = null

    private val mainActivity get() = requireActivity() as MainActivity
    private val refresh get() = requireView().findViewById<SwipeRefreshLayout>(R.id.history_refresh)
    private val details get() = requireView().findViewById<HistoryDetailsViewImpl>(R.id.history_details)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a session the profile screen is shown instead and nothing here is set up;
        // returning that call's result ends onViewCreated.
        if (!UserPref.isUserRegistered()) return mainActivity.showMenuType(MenuTypeItem.PROFILE)
        view.findViewById<RecyclerView>(R.id.history_list).adapter = adapter
        refresh.setOnRefreshListener { refreshOrders(true) }
        details.setCancelClick(::cancel)
        details.setPayClick { shownOrder?.id?.let(::pay) }
        details.setRepeatClick(::repeat)
        details.setWriteFeedback(::writeFeedback)
        refreshOrders(false)
    }

    /** Loads the orders again; [force] asks the server, without the kept reply to fall back on. */
    fun refreshOrders(force: Boolean) {
        // Callers outside the fragment can reach this before the view exists or after it is gone;
        // without a session nothing is loaded.
        if (view == null || !UserPref.isUserRegistered()) return
        refresh.isRefreshing = true
        val callback = ErrorLoadCallback<List<Order>>()
        callback.setOnSuccess { orders ->
            if (view != null) {
                refresh.isRefreshing = false
                adapter.orders = orders
                // When the shown order's id is in the new list, its details are redrawn from the
                // fresh copy; otherwise the open details stay as they were.
                orders.firstOrNull { it.id == shownOrder?.id }?.let(::showDetails)
            }
        }
        callback.setOnError { if (view != null) refresh.isRefreshing = false }
        // Asks for up to 20 orders; the last argument is !force, so a normal load may use the kept
        // reply while a forced one does not.
        mainActivity.controller().execute(GetOrderHistoryCommand(null, 20), callback, !force)
    }

    /** The payment page's answer (request 77): the orders as the server now has them. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = refreshOrders(true)

    override fun consumeBack(): Boolean {
        // Back is taken only while details are open; false leaves it to the caller.
        if (shownOrder == null || view == null) return false
        shownOrder = null
        details.setVisible(false)
        refresh.setVisible(true)
        return true
    }

    private fun showDetails(order: Order) {
        shownOrder = order
        details.showOrder(order)
        details.setVisible(true)
        refresh.setVisible(false)
    }

    /**
     * Started from the activity, so the result reaches the activity with code 77.
     */
    private fun pay(orderId: String) = requireActivity().startActivityForResult(PaymentActivity.intent(requireContext(), orderId), 77)

    private fun cancel() {
        val order = shownOrder ?: return
        details.showProgress()
        val callback = ErrorLoadCallback<Order>()
        callback.setOnSuccess {
            // After a cancel the widgets are told to update, the order as returned is shown, and
            // the list is reloaded from the server.
            WidgetRefreshIntent.updateAll(requireContext())
            details.hideProgress()
            showDetails(it)
            refreshOrders(true)
        }
        // On failure the order as it was before the cancel is shown again.
        callback.setOnError {
            details.hideProgress()
            showDetails(order)
        }
        mainActivity.controller().execute(CancelOrderCommand(order.id), callback)
    }

    /** The order's paid foods that the menu still has go back into the basket, which opens. */
    private fun repeat() {
        // With no branch data kept, no food matches, so nothing is added but the basket still
        // opens.
        val foods = BranchDataCache.getBranchData()?.getItems(true).orEmpty()
        // Items carrying an offer that the parser marks as free are left out, so gifts do not come
        // back.
        shownOrder?.cartOrder?.items
            ?.filter { item -> item.offers.orEmpty().none { SpecialOfferTypeParser.isFreeItem(it.type) } }
            ?.forEach { item ->
                val food = foods.firstOrNull { food -> food.parameters.orEmpty().any { it.parameterId == item.parameterId } }
                    ?: return@forEach
                // An item finds its food through its parameterId and keeps its count: an item with
                // parameter 5 and count 2 adds that food's parameter 5 twice over; items whose
                // parameter the menu lacks are skipped.
                mainActivity.basket.addItem(CartItem(food, food.parameters.first { it.parameterId == item.parameterId }, item.count))
            }
        mainActivity.showMenuType(MenuTypeItem.BASKET)
    }

    /** The reviews screen opens its form with this order. */
    private fun writeFeedback() {
        val order = shownOrder ?: return
        // The id goes as a Long; an id that is not a number becomes null.
        UiSaver.saveOrderFeedback(OrderFeedback(order.id?.toLongOrNull(), order.number, order.date))
        mainActivity.showMenuType(MenuTypeItem.REVIEWS)
    }
}
