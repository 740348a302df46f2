package com.norneno.domain.command

import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.OrderFeedBackResponse

/** The session's orders that can still be reviewed. */
class GetOrderFeedBacksCommand : Command<OrderFeedBackResponse>("feedbacks/orders", OrderFeedBackResponse::class.java) {
    /**
     * Sends only the session; no chain or branch fields.
     */
    override fun params() = mapOf("session_id" to UserPref.sessionId)
}
