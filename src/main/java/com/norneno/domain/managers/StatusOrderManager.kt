/*
 * Translates the raw status strings on an Order into an OrderStatus value, a localized label, a
 * badge color and countdown flags, and maps the enum back to its string. The one shared rule is
 * that "not_processed" splits in two: PaymentStatusManager decides whether it reads as not
 * processed or as not paid. Callers that hold only a string, such as the second normalizeName or
 * getStatusName, cannot draw that line. No state is kept, so the calls can run in any order.
 */
package com.norneno.domain.managers

import android.content.Context
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.history.OrderStatus
import com.norneno.data.dto.payment.PaymentStatusManager
import com.norneno.data.pref.SettingsPref
import p1.ResourceStrings
import p1.getColorCompat
import timer.CountdownTimer

object StatusOrderManager {

    fun getOrderStatus(order: Order): OrderStatus {
        // An unrecognized status string falls back to STATUS_NOT_PROCESSED, so isWorkStatus
        // returns false for it.
        return when (order.status) {
            "cooked" -> OrderStatus.STATUS_IN_COOKED
            "not_processed" -> if (!PaymentStatusManager.isWaitingForPaymentOrder(order)) {
                OrderStatus.STATUS_NOT_PROCESSED
            } else {
                OrderStatus.STATUS_NOT_PAID
            }
            "confirmed" -> OrderStatus.STATUS_CONFIRMED
            "ready_to_transit" -> OrderStatus.STATUS_IN_READY_TO_TRANSIT
            "assembly" -> OrderStatus.STATUS_IN_ASSEMBLY
            "canceled" -> OrderStatus.STATUS_CANCELED
            "done" -> OrderStatus.STATUS_IN_DONE
            "wait_remade" -> OrderStatus.STATUS_IN_WAIT_REMADE
            "in_transit" -> OrderStatus.STATUS_IN_TRANSIT
            "part_refund" -> OrderStatus.STATUS_PART_REFUND
            "wait_to_kitchen" -> OrderStatus.STATUS_WAIT_TO_KITCHEN
            "in_kitchen" -> OrderStatus.STATUS_IN_KITCHEN
            "creation" -> OrderStatus.STATUS_CREATION
            else -> OrderStatus.STATUS_NOT_PROCESSED
        }
    }

    fun normalizeName(order: Order): String {
        // A null or empty status gives an empty label rather than the not-processed text.
        return if (order.status.isNullOrEmpty()) {
            ""
        } else ResourceStrings.getString(
            when (order.status) {
                "cooked" -> R.string.order_status_cooked
                "not_processed" ->
                    if (!PaymentStatusManager.isWaitingForPaymentOrder(order)) R.string.order_status_not_processed
                    else R.string.history_details_not_paid
                "confirmed" -> R.string.order_status_confirmed
                "ready_to_transit" -> R.string.order_status_ready_to_transit
                "assembly" -> R.string.order_status_assembly
                "canceled" -> R.string.order_status_canceled
                "done" -> R.string.order_status_done
                "wait_remade" -> R.string.order_status_wait_remade
                "in_transit" -> R.string.order_status_in_transit
                "part_refund" -> R.string.order_status_part_refund
                "wait_to_kitchen" -> R.string.order_status_wait_to_kitchen
                "in_kitchen" -> R.string.order_status_in_kitchen
                "creation" -> R.string.order_status_creation
                else -> R.string.order_status_not_processed
            }
        )
    }

    /**
     * With no Order there is no payment check, so "not_processed" falls to the else branch and
     * always reads as not processed, never as not paid.
     */
    fun normalizeName(status: String): String {
        return if (status.isEmpty()) {
            ""
        } else {
            ResourceStrings.getString(
                when (status) {
                    "cooked" -> R.string.order_status_cooked
                    "confirmed" -> R.string.order_status_confirmed
                    "ready_to_transit" -> R.string.order_status_ready_to_transit
                    "assembly" -> R.string.order_status_assembly
                    "canceled" -> R.string.order_status_canceled
                    "done" -> R.string.order_status_done
                    "wait_remade" -> R.string.order_status_wait_remade
                    "in_transit" -> R.string.order_status_in_transit
                    "part_refund" -> R.string.order_status_part_refund
                    "wait_to_kitchen" -> R.string.order_status_wait_to_kitchen
                    "in_kitchen" -> R.string.order_status_in_kitchen
                    "creation" -> R.string.order_status_creation
                    else -> R.string.order_status_not_processed
                }
            )
        }
    }

    /**
     * Only "canceled" is red and only an empty status or "not_processed" is grey; every other
     * value, unknown ones included, is green.
     */
    fun getStatusBackgroundColor(context: Context, order: Order): Int {
        return if (order.status.isNullOrEmpty()) {
            context.getColorCompat(R.color.grey)
        } else context.getColorCompat(
            when (order.status) {
                "not_processed" -> R.color.grey
                "canceled" -> R.color.pinkish_red
                else -> R.color.pea_green
            }
        )
    }

    /**
     * Both STATUS_NOT_PAID and STATUS_NOT_PROCESSED give "not_processed", so feeding the result
     * back through getOrderStatus yields NOT_PAID only while the payment check still holds. The
     * when is exhaustive, so a new OrderStatus entry must get a branch here before this compiles.
     */
    fun getStatusName(status: OrderStatus): String {
        return when (status) {
            OrderStatus.STATUS_NOT_PAID -> "not_processed"
            OrderStatus.STATUS_CREATION -> "creation"
            OrderStatus.STATUS_WAIT_TO_KITCHEN -> "wait_to_kitchen"
            OrderStatus.STATUS_NOT_PROCESSED -> "not_processed"
            OrderStatus.STATUS_CONFIRMED -> "confirmed"
            OrderStatus.STATUS_IN_KITCHEN -> "in_kitchen"
            OrderStatus.STATUS_IN_COOKED -> "cooked"
            OrderStatus.STATUS_IN_WAIT_REMADE -> "wait_remade"
            OrderStatus.STATUS_IN_ASSEMBLY -> "assembly"
            OrderStatus.STATUS_IN_READY_TO_TRANSIT -> "ready_to_transit"
            OrderStatus.STATUS_IN_TRANSIT -> "in_transit"
            OrderStatus.STATUS_IN_DONE -> "done"
            OrderStatus.STATUS_PART_REFUND -> "part_refund"
            OrderStatus.STATUS_CANCELED -> "canceled"
        }
    }

    fun isTimerOrder(order: Order): Boolean {
        // The settings switch is checked first, so no countdown is shown when it is off, whatever
        // the status.
        if (!SettingsPref.getEnableOrderCountdown())
            return false
        if (order.status.isEmpty()) {
            return false
        }
        return when (order.status) {
            "not_processed",
            "canceled",
            "done" -> {
                false
            }
            else -> CountdownTimer.calculator.calculate(order) >= 1000L
        }
    }

    /**
     * Unlike isTimerOrder, this ignores the settings switch and the remaining time, and only needs
     * both countdown fields set and a non-terminal status; a null status gives false.
     */
    fun isTimerActive(order: Order) =
        order.minutesToDone != null
                && order.timestampCountdown != null
                && order.status?.let {
            it != "not_processed"
                    && it != "canceled"
                    && it != "done"
        } ?: false

    fun isWorkStatus(order: Order): Boolean {
        // Goes through getOrderStatus, so an unpaid "not_processed" order (STATUS_NOT_PAID) counts
        // as a work status, while a paid one does not.
        return when (getOrderStatus(order)) {
            OrderStatus.STATUS_NOT_PROCESSED,
            OrderStatus.STATUS_IN_DONE,
            OrderStatus.STATUS_CANCELED-> false

            else-> true
        }
    }

}
