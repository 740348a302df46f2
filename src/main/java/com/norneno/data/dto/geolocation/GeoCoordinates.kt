package com.norneno.data.dto.geolocation

/**
 * A data class: two points with the same coordinates are equal.
 */
data class GeoCoordinates(val latitude: Float? = null, val longitude: Float? = null) {
    /** False for a point the server left empty (no coordinates, or 0, 0). */
    fun areInitCoordinates() = latitude != null && longitude != null && (latitude != 0f || longitude != 0f)
}
