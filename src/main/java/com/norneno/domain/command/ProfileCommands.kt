package com.norneno.domain.command

import com.google.gson.reflect.TypeToken
import com.norneno.data.dto.Gender
import com.norneno.data.dto.address.Address
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.BaseResponse
import com.norneno.data.ws.response.ClientBonusesResponse
import com.norneno.data.ws.response.ClientResponse

/** Saves the client's name, birthday ("yyyy-MM-dd") and gender; keeps the client the server returns in UserPref. */
class UpdateClientCommand(private val name: String?, private val birthday: String?, private val gender: Gender?) :
    Command<ClientResponse>("client/update", ClientResponse::class.java) {

    /**
     * Null fields are still sent, under their keys.
     */
    override fun params() = mapOf("session_id" to UserPref.sessionId, "name" to name, "birthday" to birthday, "gender" to gender)

    /**
     * Unlike ClientCommand, a reply without data stores null as the client.
     */
    override fun result(reply: BaseResponse<*>) = (reply as ClientResponse).also { UserPref.client = it.data }
}

/** Asks for all the client's data: sent to [email], or, without one, deleted. */
class ClientDataCommand(private val email: String?) :
    Command<Any>(if (email == null) "client/data/delete" else "client/data/send", object : TypeToken<BaseResponse<Any>>() {}.type) {

    // The method is fixed at construction: a null email deletes the data, and any non-null one
    // sends it.
    override fun params() = mapOf("session_id" to UserPref.sessionId, "email" to email)
}

/** The client's delivery addresses. */
class ClientAddressesCommand : Command<List<Address>>("client/addresses", object : TypeToken<BaseResponse<List<Address>>>() {}.type) {
    override fun params() = mapOf("session_id" to UserPref.sessionId)

    // An empty list rather than null when the reply has no data.
    @Suppress("UNCHECKED_CAST")
    override fun result(reply: BaseResponse<*>) = reply.data as List<Address>? ?: emptyList()
}

/** Adds the address or updates it, as its actionType says. */
class ClientAddressCommand(private val address: Address) :
    Command<Any>("client/address", object : TypeToken<BaseResponse<Any>>() {}.type) {

    // The whole Address goes as one field; its actionType tells the server whether to add or
    // update.
    override fun params() = mapOf("session_id" to UserPref.sessionId, "address" to address)
}

/** A page of the client's bonus history, newest first: up to [PAGE] reports after the report [lastId] (null = from the newest). */
class ClientBonusesCommand(private val lastId: String?) : Command<ClientBonusesResponse>("client/bonuses", ClientBonusesResponse::class.java) {
    /**
     * PAGE reports per request; lastId is the id of the last report already shown.
     */
    override fun params() = mapOf("session_id" to UserPref.sessionId, "last_id" to lastId, "count" to PAGE)

    companion object {
        const val PAGE = 10
    }
}
