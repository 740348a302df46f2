/*
 * Shows the shared Basket taken from MainActivity as a RecyclerView of lines followed by one
 * footer. The fragment registers a listener on the basket when its view is created and removes it
 * when the view is destroyed. Each basket update runs refresh, which does four things in order: it
 * reapplies the branch's automatic offers, checks the free items, redraws the list and empty
 * state, and may then offer a gift. The line holders and the footer call back into this fragment,
 * which passes each action on to the basket.
 */
package a3

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.specialOffers.SpecialOffer
import com.norneno.domain.Basket
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.command.PromoCodeCommand
import com.norneno.domain.exception.PromocodeNotFindException
import com.norneno.domain.managers.SpecialOfferManager
import com.norneno.presentation.base.view.ShadowNotifyButton
import com.norneno.presentation.feature.basket.view.BasketFooterView
import com.norneno.presentation.feature.basket.view.CartItemViewHolder
import com.norneno.presentation.feature.main.activity.MainActivity
import extensions.setVisible
import p1.ResourceStrings
import p1.showDialog
import progress.ProgressView
import utils.DialogUtils
import v1.addAction
import x1.AppScreens

/**
 * The basket: its lines and, below them, the sums, bonuses and promo code (BasketFooterView). The
 * branch's automatic offers act on it; a free-item offer that it qualifies for offers its gift in a
 * dialog, once. The order form opens from here.
 */
class BasketFragment : Fragment(R.layout.fragment_basket), CartItemViewHolder.CartItemListener,
    BasketFooterView.PromoStateListener {

    /**
     * requireActivity throws while the fragment is detached, so this getter, and every member
     * reached through it, works only while attached.
     */
    private val mainActivity get() = requireActivity() as MainActivity
    /**
     * The basket is read from the activity on every access, never stored here.
     */
    private val basket: Basket get() = mainActivity.basket
    /**
     * Built on first use, with the basket of that moment, then kept for this fragment instance.
     */
    private val offerManager by lazy { SpecialOfferManager(basket) }
    /**
     * The adapter reads the basket through the getter on every call, so it too needs an attached
     * activity.
     */
    private val adapter = LinesAdapter()
    /** The free-item offers whose gift was offered here already. */
    private val offered = mutableSetOf<Int>()

    /**
     * Kept in a field so that onDestroyView removes the same instance that onViewCreated added.
     */
    private val basketListener = object : Basket.UpdateListener {
        override fun updated() = refresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.basket_list).adapter = adapter
        // The checkout button opens the cart screen; onPromoStateChanged may disable it.
        view.findViewById<View>(R.id.basket_order).setOnClickListener {
            ResourceStrings.getRouter().navigateTo(AppScreens.cart(), false)
        }
        view.findViewById<View>(R.id.basket_clear).setOnClickListener {
            // Nothing is cleared unless the confirmation dialog is accepted.
            DialogUtils.showDialog(requireContext(), R.string.basket_clear_confirm) { basket.clear() }
        }
        view.findViewById<ShadowNotifyButton>(R.id.basket_empty).apply {
            setTitleAndButton(R.string.basket_empty_title, R.string.basket_go_to_menu)
            setOnButtonClickListener { mainActivity.showMenuType(MenuTypeItem.MENU) }
        }
        // Later basket changes arrive through this listener; the refresh below draws the basket as
        // it is now.
        basket.addUpdateListener(basketListener)
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, the basket would keep a reference to the fragment after its view is gone;
        // refresh also returns early in that case.
        basket.removeUpdateListener(basketListener)
    }

    private fun refresh() {
        // The view is null between onDestroyView and the next onViewCreated, so refresh does
        // nothing then.
        val view = view ?: return
        // With no branch data loaded, the list is empty and no automatic offers apply.
        val offers = BranchDataCache.getBranchData()?.data?.specialOffers.orEmpty()
        basket.setAutoOffers(offers.filter { it.isAutomatic && it.isItVisible() })
        basket.checkBasketForFreeItemsValid(requireContext(), offerManager)
        // Free-item offers are matched against the branch offers plus the offers the basket's
        // promo codes brought.
        basket.updateFreeItemOffersWithItemsInBasket(offerManager, offers + basket.getPromoCodeOffers())
        // A full redraw, because any line and the footer's sums may have changed.
        adapter.notifyDataSetChanged()
        // Exactly one of the content and the empty panel is visible.
        view.findViewById<View>(R.id.basket_content).setVisible(!basket.isEmpty())
        view.findViewById<View>(R.id.basket_empty).setVisible(basket.isEmpty())
        // Runs last, so that it sees the offers updated above.
        offerFreeItems()
    }

    /** The first free-item offer the basket now qualifies for, its gift offered once. */
    private fun offerFreeItems() {
        // Skips offers already offered and offers for which the basket earns no free items.
        val offer = basket.getFreeItemOffersWithoutItemsInBasket()
            .firstOrNull { it.id !in offered && offerManager.getBasketMaxHaveFreeItems(it) > 0 } ?: return
        // The gift is the first branch item with a parameter that lists this offer. When none is
        // found, the offer is not marked, so a later refresh tries it again.
        val gift = BranchDataCache.getBranchData()?.getItems(false).orEmpty()
            .firstOrNull { food -> food.parameters.orEmpty().any { p -> p.specialOffers.any { it.id == offer.id } } } ?: return
        // Marked before the dialog opens, so a refresh while the dialog is shown does not open it
        // a second time.
        offered += offer.id
        offerManager.showFreeItemsDialog(requireContext(), offer, gift)
    }

    /**
     * Each of these three only changes the basket; the redraw comes from the update listener.
     */
    override fun onDelete(cartItem: CartItem) = basket.removeItemById(cartItem)

    override fun onIncrease(cartItem: CartItem) = basket.incCountById(cartItem)

    override fun onDecrease(cartItem: CartItem) = basket.decCountById(cartItem)

    /** Applies the promo code [text]: the server's offer for it joins the basket's offers. */
    override fun onAction(text: String, view: ProgressView) {
        // An empty code is ignored, and no progress is shown.
        if (text.isEmpty()) return
        view.showProgress()
        val callback = ErrorLoadCallback<SpecialOffer>()
        callback.setOnSuccess {
            view.hideProgress()
            basket.addPromoCode(it)
        }
        callback.setOnError { error ->
            view.hideProgress()
            // Only a code the server could not find shows a dialog; any other error only hides the
            // progress. context is null once the fragment is detached, and then nothing is shown.
            if (error is PromocodeNotFindException) context?.showDialog(error.message) { addAction {} }
        }
        mainActivity.controller().execute(PromoCodeCommand(text), callback)
    }

    /** A promo code typed and not yet applied holds the checkout back. */
    override fun onPromoStateChanged(visible: Boolean) {
        // view is null while no view exists, and then the call does nothing.
        view?.findViewById<View>(R.id.basket_order)?.isEnabled = !visible
    }

    /** The basket's lines, then the footer. */
    private inner class LinesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The + 1 is the footer, which is shown even for an empty basket: 3 lines give 4 rows.
         */
        override fun getItemCount() = basket.getItems().size + 1

        /**
         * With 3 lines, positions 0 to 2 are LINE and position 3 is FOOTER.
         */
        override fun getItemViewType(position: Int) = if (position < basket.getItems().size) LINE else FOOTER

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            if (viewType == LINE) {
                val view = inflater.inflate(R.layout.list_item_basket, parent, false)
                view.findViewById<View>(R.id.basket_item_image).setVisible(true)
                return CartItemViewHolder(view)
            }
            // The footer gets its basket, listeners and offer manager once, when created; binding
            // only calls update.
            val footer = inflater.inflate(R.layout.view_basket_footer, parent, false) as BasketFooterView
            footer.setData(basket, this@BasketFragment, offerManager, this@BasketFragment)
            return object : RecyclerView.ViewHolder(footer) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The row type follows the holder's class: CartItemViewHolder for lines, anything else
            // for the footer.
            if (holder is CartItemViewHolder) holder.bind(basket.getItems()[position], this@BasketFragment)
            else (holder.itemView as BasketFooterView).update()
        }
    }

    private companion object {
        const val LINE = 0
        const val FOOTER = 1
    }
}
