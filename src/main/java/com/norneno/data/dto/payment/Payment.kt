package com.norneno.data.dto.payment

/** How an order is paid: [type] ("cash", "card", "online") and, for online payment, its [status]. */
class Payment(val type: String? = null, val status: PaymentStatus? = null) {
    /**
     * Only the exact lowercase "online" counts; a null type is not online.
     */
    fun isOnlinePay() = type == "online"
}
