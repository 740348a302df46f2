package com.norneno.data.dto.about

import com.norneno.data.dto.delivery.TimePeriod
import com.norneno.data.dto.pickup.PickupAddress

/**
 * The shop's "about" text, as HTML; its phone, its working hours by weekday (Monday first) and the city's
 * pickup points.
 */
class About(
    val information: String? = null,
    val phone: String? = null,
    val deliveryPeriods: List<TimePeriod>? = null,
    val pickupAddresses: List<PickupAddress>? = null
)
