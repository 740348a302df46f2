package com.norneno.domain.command

import com.google.gson.reflect.TypeToken
import com.norneno.data.dto.about.About
import com.norneno.data.pref.LocationPref
import com.norneno.data.ws.response.BaseResponse

/** The shop's about data, with the pickup points of the chosen city. */
class GetAboutCommand : Command<About>("about", object : TypeToken<BaseResponse<About>>() {}.type) {
    // Adds city_id to the chain and branch fields; pickup points depend on the city.
    override fun params() = location() + ("city_id" to LocationPref.getCityId())

    override fun result(reply: BaseResponse<*>) = reply.data as About?
}
