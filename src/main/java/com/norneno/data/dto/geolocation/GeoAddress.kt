package com.norneno.data.dto.geolocation

import com.norneno.data.dto.locations.LocationModel

/** An address the server found for a search: its text and its place on the map. */
class GeoAddress(override val name: String = "", val coordinates: GeoCoordinates? = null) : LocationModel
