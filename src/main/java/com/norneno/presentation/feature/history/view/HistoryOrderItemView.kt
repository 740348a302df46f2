/*
 * Draws one order in the history list as a shadowed card. It shows a status chip tinted with the
 * status colour, a prepayment marker, the number, cost, date and pickup text, and an embedded
 * HistoryOrderButtonsView. Each listener property forwards its value to that button row. bindOrder
 * fills the card and then binds the same order into the row, and setButtonsExpanded passes map
 * expansion state down to it.
 */
package com.norneno.presentation.feature.history.view

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import adapter.HistoryAdapter
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.history.OrderStatus
import com.norneno.data.dto.payment.Payment
import com.norneno.data.dto.payment.PaymentStatus
import com.norneno.domain.managers.StatusOrderManager
import com.norneno.presentation.base.view.IconDateTextView
import com.norneno.presentation.base.view.costView.CostTextView
import com.norneno.presentation.base.view.shadowRoundedView.ShadowRoundedView
import formatter.PickupTextFormatter
import extensions.bindView
import extensions.setVisible

class HistoryOrderItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ShadowRoundedView(context, attrs, defStyleAttr) {

    private val statusText: TextView by bindView(R.id.history_item_status)
    private val prepaymentView: View by bindView(R.id.history_item_prepayment)
    private val costView: CostTextView by bindView(R.id.history_item_cost)
    private val numberView: IconDateTextView by bindView(R.id.history_item_number)
    private val dateView: IconDateTextView by bindView(R.id.history_item_date)
    private val pickupView: IconDateTextView by bindView(R.id.history_item_pickup)
    private val buttonsView: HistoryOrderButtonsView by bindView(R.id.history_item_time_buttons)

    private var order: Order? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Turns off the row's details button; this must happen before bindOrder, because the row
        // reads the flag only while binding.
        buttonsView.enableDetailsButton = false
    }

    var expandListener: HistoryAdapter.ExpandListener? = null
        set(value) {
          buttonsView.expandListener = value
          field = value
        }

    var mapClickListener: ((orderId: String) -> Unit)? = null
        set(value) {
            buttonsView.mapClickListener = value
            field = value
        }

    var payClickListener: ((orderId: String, payment: Payment) -> Unit)? = null
        set(value) {
            buttonsView.payClickListener = value
            field = value
        }

    fun bindOrder(order: Order, listener: (() -> Unit)?) {
        this.order = order
        // Each bind replaces the card's click listener; a null listener still leaves a handler
        // installed that does nothing.
        setOnClickListener { listener?.invoke() }

        // The prepayment marker appears only for payment status YES; a missing payment hides it.
        prepaymentView.visibility =
            if (order.payment?.status == PaymentStatus.YES) VISIBLE else GONE

        val statusBackgroundColor = StatusOrderManager.getStatusBackgroundColor(context, order)
        // MULTIPLY mixes the status colour into the chip's background drawable instead of
        // replacing it.
        val colorFilter = PorterDuffColorFilter(statusBackgroundColor, PorterDuff.Mode.MULTIPLY)
        statusText.background.colorFilter = colorFilter
        statusText.text = StatusOrderManager.normalizeName(order)

        // The number is hidden while payment is awaited or the order is cancelled; an order
        // without a payment still shows it unless cancelled.
        numberView.setVisible(order.payment?.status != PaymentStatus.WAITING_FOR_PAYMENT
                && StatusOrderManager.getOrderStatus(order) != OrderStatus.STATUS_CANCELED)
        numberView.setText(order.number)

        // A missing total is shown as 0.0.
        costView.setCost(order.total ?: 0.0)

        dateView.setDate(order.date)
        pickupView.setText(PickupTextFormatter.format(order))

        // The row applies its own visibility rules to the same order.
        buttonsView.bindOrder(order)
    }

    /**
     * The row ignores this for orders that are not courier orders.
     */
    fun setButtonsExpanded(expanded: Boolean, animate: Boolean) {
        buttonsView.setMapExpanded(expanded, animate)
    }

}
