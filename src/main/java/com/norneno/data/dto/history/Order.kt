package com.norneno.data.dto.history

import com.norneno.data.dto.payment.Payment
import com.norneno.data.dto.pickup.PickupAddress
import java.util.Date

/**
 * A placed order. [status] is the server's status name ("in_kitchen", ...); [minutesToDone] and
 * [timestampCountdown] (ms) time its countdown; [latitude]/[longitude] are the courier's place.
 */
class Order(
    val id: String? = null,
    val number: String? = null,
    val status: String = "",
    val date: Date? = null,
    val total: Double? = null,
    val payment: Payment? = null,
    val pickupAddress: PickupAddress? = null,
    val courier: Boolean? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val haveFeedback: Boolean? = null,
    val actions: List<OrderAction>? = null,
    val cartOrder: CartOrder = CartOrder(),
    val minutesToDone: Int? = null,
    val timestampCountdown: Long? = null
)
