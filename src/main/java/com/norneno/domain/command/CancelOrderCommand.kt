package com.norneno.domain.command

import com.google.gson.reflect.TypeToken
import com.norneno.data.dto.history.Order
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.BaseResponse

/** Cancels the session's order [orderId]; the order comes back with its new status. */
class CancelOrderCommand(private val orderId: String?) :
    Command<Order>("orders/cancel", object : TypeToken<BaseResponse<Order>>() {}.type) {

    // A null orderId is still sent, under its key.
    override fun params() = mapOf("session_id" to UserPref.sessionId, "order_id" to orderId)

    // Null when the reply carries no order.
    override fun result(reply: BaseResponse<*>) = reply.data as Order?
}
