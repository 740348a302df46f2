package com.norneno.data.dto.delivery

/**
 * A district's delivery terms: the [price], free from [freeFrom] (the sum of the items that count
 * for free delivery), the [minimumSum] of an order, and the least delivery [time] in minutes.
 */
class DeliverySettings(
    val price: Double? = null,
    val freeFrom: Double? = null,
    val minimumSum: Double? = null,
    val time: Int? = null
)
