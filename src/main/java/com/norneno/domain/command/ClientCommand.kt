/*
 * Reads the client of the current session and records it before the caller sees the reply.
 */
package com.norneno.domain.command

import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.BaseResponse
import com.norneno.data.ws.response.ClientResponse
import com.norneno.domain.exception.ClientNoFoundException

/** The signed-in client of the session, which it keeps in UserPref. */
class ClientCommand : Command<ClientResponse>("client", ClientResponse::class.java) {
    override fun params() = mapOf("session_id" to UserPref.sessionId)

    override fun result(reply: BaseResponse<*>) = (reply as ClientResponse).also {
        // With no data, UserPref.client keeps its old value and result throws
        // ClientNoFoundException instead of returning the reply.
        UserPref.client = it.data ?: throw ClientNoFoundException()
    }
}
