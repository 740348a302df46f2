package com.norneno.domain.command

import com.google.gson.reflect.TypeToken
import com.norneno.data.dto.history.Order
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.BaseResponse

/** The session's orders, newest first: up to [count], after the order [lastId] (null = from the newest). */
class GetOrderHistoryCommand(private val lastId: Long?, private val count: Int) :
    Command<List<Order>>("orders/history", object : TypeToken<BaseResponse<List<Order>>>() {}.type) {

    // lastId is a Long here, unlike the String ids of the other paged commands; null starts at the
    // newest.
    override fun params() = mapOf("session_id" to UserPref.sessionId, "last_id" to lastId, "count" to count)

    // An empty list, never null, when the reply has no data.
    @Suppress("UNCHECKED_CAST")
    override fun result(reply: BaseResponse<*>) = reply.data as List<Order>? ?: emptyList()
}
