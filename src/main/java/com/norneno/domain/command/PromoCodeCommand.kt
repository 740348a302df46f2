package com.norneno.domain.command

import com.google.gson.reflect.TypeToken
import com.norneno.data.dto.specialOffers.SpecialOffer
import com.norneno.data.ws.response.BaseResponse

/** The branch's offer of the promo code [code]; error 172 when there is none. */
class PromoCodeCommand(private val code: String) :
    Command<SpecialOffer>("promo/check", object : TypeToken<BaseResponse<SpecialOffer>>() {}.type) {

    // code is sent as given; nothing here trims it or changes its case.
    override fun params() = location() + ("promo_code" to code)

    // Null when the reply has no offer.
    override fun result(reply: BaseResponse<*>) = reply.data as SpecialOffer?
}
