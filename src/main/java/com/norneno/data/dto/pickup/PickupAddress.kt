package com.norneno.data.dto.pickup

import com.norneno.data.dto.BaseBranch
import com.norneno.data.dto.geolocation.GeoCoordinates

/** A place where the customer collects the order, served by one branch. */
class PickupAddress(
    val name: String = "",
    val address: String = "",
    val coordinates: GeoCoordinates? = null,
    val settings: PickupSettings? = null
) : BaseBranch()
