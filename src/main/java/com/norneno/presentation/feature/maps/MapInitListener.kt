package com.norneno.presentation.feature.maps

import com.norneno.data.dto.geolocation.GeoCoordinates
import com.norneno.data.dto.locations.City
import map.MapWrapper

/**
 * Sets the map up once it is ready: room at the bottom for the locate button ([bottomMargin] px), the
 * city's delivery districts and pickup points that the view shows, and the camera on [startPosition] when there is one.
 */
class MapInitListener(
    private val bottomMargin: Int,
    private val view: GeoLocationView,
    private val city: City?,
    private val startPosition: GeoCoordinates?
) {
    fun onMapReady(map: MapWrapper) {
        // A negative margin is treated as no margin.
        map.setPadding(0, 0, 0, bottomMargin.coerceAtLeast(0))
        // Districts are added only with polygons visible and pickup points only with pickups
        // visible; a null city adds none.
        map.addObjects(city?.districts.takeIf { view.polygonsVisible }.orEmpty(), city?.pickupAddresses.takeIf { view.pickupsVisible }.orEmpty())
        // Without a start position the camera stays where it is.
        startPosition?.let { view.moveMapTo(it, START_ZOOM) }
    }

    private companion object {
        const val START_ZOOM = 15f
    }
}
