package com.norneno.data.dto.payment

import com.norneno.data.dto.history.Order

/**
 * False when the order has no payment or no payment status.
 */
object PaymentStatusManager {
    /** The order waits for its online payment. */
    fun isWaitingForPaymentOrder(order: Order) = order.payment?.status == PaymentStatus.WAITING_FOR_PAYMENT
}
