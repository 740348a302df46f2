package display

import com.norneno.data.dto.geolocation.GeoCoordinates
import com.norneno.data.dto.pickup.PickupAddress

/** Where a map of pickup points starts. */
object PickupCoordinates {

    /** The middle of the points that have coordinates; null when none has. */
    fun toGeo(addresses: List<PickupAddress>): GeoCoordinates? {
        // Points that fail areInitCoordinates are skipped just like points with no coordinates.
        val points = addresses.mapNotNull { it.coordinates?.takeIf(GeoCoordinates::areInitCoordinates) }
        if (points.isEmpty()) return null
        // A plain average of each axis. For example, (59.9, 30.3) and (60.1, 30.5) give (60.0,
        // 30.4).
        return GeoCoordinates(points.map { it.latitude!! }.average().toFloat(), points.map { it.longitude!! }.average().toFloat())
    }
}
