package com.norneno.data.dto.locations

import com.norneno.data.dto.BaseBranch
import com.norneno.data.dto.delivery.DeliverySettings
import com.norneno.data.dto.geolocation.GeoCoordinates

/** A delivery zone of a city, served by one branch; [area] is its outline on the map (a polygon). */
class District(
    override val name: String = "",
    val deliveryInfo: DeliverySettings? = null,
    val area: List<GeoCoordinates>? = null
) : BaseBranch(), LocationModel
