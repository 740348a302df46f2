package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.payment.Payment
import com.norneno.domain.managers.StatusOrderManager
import com.norneno.presentation.feature.history.view.HistoryOrderItemView
import com.norneno.presentation.feature.history.view.HistoryTimeOrderItemView
import expand.ExpandableItem

/**
 * The order history list: a countdown card for an order whose countdown runs, a plain card for the
 * others. A tap on a card or its courier map gives its order to [orderClick]; the pay buttons go to [payClick]. The
 * courier map's open state is kept per order across rebinds.
 */
class HistoryAdapter(
    private val orderClick: (Order) -> Unit,
    private val payClick: (orderId: String, payment: Payment) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface ExpandListener {
        fun onExpandChanged(expanded: Boolean)
    }

    var orders: List<Order> = emptyList()
        set(value) {
            field = value
            // Expanded states survive a new list because they are keyed by id, not by position.
            notifyDataSetChanged()
        }

    /**
     * Keyed by order id. Orders without an id share one entry, so they open and close together.
     */
    private val expandedOrders = mutableSetOf<String?>()

    override fun getItemCount() = orders.size

    /**
     * The layout id also serves as the view type. A change to an order's timer state changes its
     * card type.
     */
    override fun getItemViewType(position: Int) =
        if (StatusOrderManager.isTimerOrder(orders[position])) R.layout.list_item_history_time_order
        else R.layout.list_item_history_order

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val order = orders[position]
        val expanded = order.id in expandedOrders
        // Each bind captures the order now in the row, so a recycled card records its new order's
        // state.
        val expandListener = ExpandableItem.ExpandListener {
            if (it) expandedOrders += order.id else expandedOrders -= order.id
        }
        when (val card = holder.itemView) {
            is HistoryTimeOrderItemView -> {
                card.payClickListener = payClick
                card.mapClickListener = { orderClick(order) }
                card.expandListener = expandListener
                // A finished countdown rebinds the row, which then becomes a plain card.
                card.bind(order, { orderClick(order) }, { notifyItemChanged(it) }, position)
                // Restored on every bind, since a recycled card may still show another order's
                // state.
                card.setExpanded(expanded, false)
            }
            is HistoryOrderItemView -> {
                card.payClickListener = payClick
                card.mapClickListener = { orderClick(order) }
                card.expandListener = expandListener
                card.bindOrder(order) { orderClick(order) }
                card.setButtonsExpanded(expanded, false)
            }
        }
    }
}
