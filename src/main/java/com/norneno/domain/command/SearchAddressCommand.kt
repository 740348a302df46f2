/*
 * Searches addresses in the city from LocationPref by free text and returns the matches as a plain
 * list.
 */
package com.norneno.domain.command

import com.norneno.data.dto.geolocation.GeoAddress
import com.norneno.data.pref.LocationPref
import com.norneno.data.ws.response.AddressSearchResponse
import com.norneno.data.ws.response.BaseResponse

/** The addresses of the chosen city that match [query]. */
class SearchAddressCommand(private val query: String) : Command<List<GeoAddress>>("address/search", AddressSearchResponse::class.java) {
    override fun params() = mapOf("city_id" to LocationPref.getCityId(), "query" to query)

    /**
     * The reply is read as AddressSearchResponse, whose data becomes the result; null data gives
     * an empty list, never null.
     */
    override fun result(reply: BaseResponse<*>) = (reply as AddressSearchResponse).data.orEmpty()
}
