/*
 * Fetches the session's notifications and unwraps the reply's data.
 */
package com.norneno.domain.command

import com.google.gson.reflect.TypeToken
import com.norneno.data.dto.Notification
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.BaseResponse

/** The notifications the shop sent the session's client, newest first. */
class GetNotificationsCommand :
    Command<List<Notification>>("notifications", object : TypeToken<BaseResponse<List<Notification>>>() {}.type) {

    override fun params() = mapOf("session_id" to UserPref.sessionId)

    // Null data becomes an empty list, so onSuccess never sees null; the list cast is unchecked
    // because generics are erased at runtime.
    @Suppress("UNCHECKED_CAST")
    override fun result(reply: BaseResponse<*>) = reply.data as List<Notification>? ?: emptyList()
}
