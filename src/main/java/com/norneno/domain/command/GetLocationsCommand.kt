package com.norneno.domain.command

import com.norneno.data.pref.LocationPref
import com.norneno.data.ws.response.LocationsResponse

/** The chain's countries with their cities (districts, pickup points) and the phone formats. */
class GetLocationsCommand : Command<LocationsResponse>("locations", LocationsResponse::class.java) {
    /**
     * Sends only the chain, using getChainId(true) instead of location(), and no branch.
     */
    override fun params() = mapOf("chain_id" to LocationPref.getChainId(true))
}
