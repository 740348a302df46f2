package com.norneno.domain.command

import com.norneno.data.pref.LocationPref
import com.norneno.data.ws.response.BaseResponse

/** Reports the location chosen on this device (city, district, branch) to the server. */
class GeoProtocolCommand : Command<Void>("geo", BaseResponse::class.java) {
    /**
     * Adds city and district to the chain and branch fields.
     */
    override fun params() = location() + mapOf("city_id" to LocationPref.getCityId(), "district_id" to LocationPref.getDistrictId())

    /**
     * Only success matters: the callback always gets null.
     */
    override fun result(reply: BaseResponse<*>): Void? = null
}
