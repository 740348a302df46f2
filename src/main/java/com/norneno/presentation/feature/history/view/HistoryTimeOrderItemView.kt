/*
 * Shows one order in the order history as a card with its ready time, date, status, prepayment
 * mark and action buttons. bind stores the order, list position and position callback, fills the
 * texts and hands the order to a nested buttons view; the pay, map and expand listeners are passed
 * on to that buttons view as well. While the order's timer is active a countdown writes into the
 * timer text. It is restarted on bind and on window attach, and cancelled on detach. When it
 * finishes, the stored adapter position is reported so the list can refresh that row.
 */
package com.norneno.presentation.feature.history.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.payment.Payment
import com.norneno.data.dto.payment.PaymentStatus
import com.norneno.domain.managers.StatusOrderManager
import com.norneno.domain.utility.NorneNoDateFormat
import com.norneno.presentation.base.view.shadowRoundedView.ShadowRoundedView
import expand.ExpandableItem
import p1.asString as stringResource
import extensions.bindView as viewById
import formatting.TimeFormatter
import timer.OrderCountDownTimer
import java.text.SimpleDateFormat
import java.util.Locale

class HistoryTimeOrderItemView : ShadowRoundedView {

    private val timerView: TextView by viewById(R.id.history_item_timer)
    private val timeMessageView: TextView by viewById(R.id.history_item_time_message)
    private val dateView: TextView by viewById(R.id.history_item_time_date)
    private val statusView: TextView by viewById(R.id.history_item_time_status)
    private val prepaymentView: View by viewById(R.id.history_item_time_prepayment)
    /**
     * The layout editor preview cannot use NorneNoDateFormat, so edit mode falls back to
     * SimpleDateFormat with the same pattern.
     */
    private val dateFormat = if (!isInEditMode) NorneNoDateFormat("HH:mm", Locale.getDefault())
                             else SimpleDateFormat("HH:mm", Locale.getDefault())
    private val buttonsView: HistoryOrderButtonsView by viewById(R.id.history_item_time_buttons)
    /**
     * Holds the running countdown so it can be cancelled before a new one starts or when the view
     * leaves the window.
     */
    private var countDownTimer: OrderCountDownTimer? = null
    private var order: Order? = null
    private var updatePositionListener: ((Int) -> Unit)? = null
    private var adapterPosition = 0

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restarts the countdown when a recycled view is attached again, since detaching cancelled
        // it; before the first bind the order is null and nothing starts.
        startTimer()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops ticks from writing into a view that is no longer shown.
        countDownTimer?.cancel()
    }

    /**
     * Each of these setters forwards the listener to the buttons view and keeps it in the field,
     * so the getter returns what was last set.
     */
    var payClickListener: ((String, Payment) -> Unit)? = null
        set(value) {
            buttonsView.payClickListener = value
            field = value
        }

    var mapClickListener: ((String) -> Unit)? = null
        set(value) {
            buttonsView.mapClickListener = value
            field = value
        }

    var expandListener: ExpandableItem.ExpandListener? = null
        set(value) {
            buttonsView.expandListener = value
            field = value
        }

    fun bind(order: Order, listener: (() -> Unit)?, updatePositionListener: ((Int) -> Unit)?, adapterPosition: Int) {
        // The order, callback and position must be stored before startTimer runs below, because
        // the timer reads all three from these fields.
        this.order = order
        this.updatePositionListener = updatePositionListener
        this.adapterPosition = adapterPosition
        setOnClickListener {
            listener?.invoke()
        }
        startTimer()
        dateView.text = R.string.history_order_time.stringResource().format(dateFormat.format(order.date))
        statusView.text = R.string.history_order_status.stringResource() + " " + StatusOrderManager.normalizeName(order)
        // Hidden when the order has no payment or its payment status is anything other than YES.
        prepaymentView.isVisible = order.payment?.status == PaymentStatus.YES
        buttonsView.bindOrder(order)
        // A null pickup address shows the delivery message; any address shows the pickup message.
        timeMessageView.text =
            if (order.pickupAddress == null) R.string.history_order_time_delivery.stringResource()
            else R.string.history_order_time_pickup.stringResource()
    }

    fun setExpanded(expand: Boolean, animateExpand: Boolean) {
        buttonsView.setMapExpanded(expand, animateExpand)
    }

    // Runs a countdown while the order timer is active, otherwise shows the remaining minutes.
    private fun startTimer() {
        // Cancelling first keeps at most one countdown per view, even when bind and attach both
        // call this.
        countDownTimer?.cancel()
        order?.let {
            if (StatusOrderManager.isTimerActive(it)) {
                val countDown = OrderCountDownTimer(it)
                countDown.setOnFinishListener {
                    // adapterPosition is read when the countdown ends, so it reports the position
                    // from the latest bind.
                    updatePositionListener?.invoke(adapterPosition)
                }
                countDown.setOnTickListener { time, _ ->
                    timerView.text = time
                }
                countDownTimer = countDown
                countDownTimer?.start()
            } else {
                // Without an active timer the text is fixed to minutesToDone as formatted by
                // TimeFormatter, and the cancelled countdown stays in the field without being
                // restarted.
                timerView.text = TimeFormatter.formatMinutes(it.minutesToDone)
            }
        }
    }
}
