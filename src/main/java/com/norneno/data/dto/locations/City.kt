/*
 * A city of a country, with its delivery districts, pickup points and time zone.
 */
package com.norneno.data.dto.locations

import com.norneno.data.dto.pickup.PickupAddress

data class City(
    val id: Int = 0,
    override val name: String = "",
    val timeZone: String? = null,
    val districts: List<District>? = null,
    val pickupAddresses: List<PickupAddress>? = null
) : LocationModel
