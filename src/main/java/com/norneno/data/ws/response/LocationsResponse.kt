package com.norneno.data.ws.response

import com.norneno.data.dto.locations.Country
import com.norneno.data.dto.locations.PhoneFormat

/** The countries the chain works in, with their cities, and the phone formats. */
class LocationsResponse : BaseResponse<LocationsResponse.LocationData>() {
    /**
     * The same object as data; null when the reply carries none.
     */
    val locationData: LocationData? get() = data

    class LocationData(val countries: List<Country>? = null, val phoneFormats: List<PhoneFormat>? = null)
}
