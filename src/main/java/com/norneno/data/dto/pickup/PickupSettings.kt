package com.norneno.data.dto.pickup

/** A pickup point's terms: its [discount] and the least time to get an order ready, in minutes. */
class PickupSettings(val discount: PickupDiscount? = null, val time: Int? = null)
