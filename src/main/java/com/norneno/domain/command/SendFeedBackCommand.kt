package com.norneno.domain.command

import com.google.gson.reflect.TypeToken
import com.norneno.data.dto.feedback.FeedBack
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.BaseResponse

/** The session's review of its order [orderId]: the comment, the rate (a FeedBackType's name), a photo (Base64). */
class SendFeedBackCommand(
    private val orderId: String?, private val comment: String?, private val rate: String?, private val image: String?
) : Command<FeedBack>("feedbacks/send", object : TypeToken<BaseResponse<FeedBack>>() {}.type) {

    // rate is sent as a plain string; image is the Base64 text, or null without a photo.
    override fun params() = location() + mapOf(
        "session_id" to UserPref.sessionId, "order_id" to orderId, "comment" to comment, "rate" to rate, "image" to image
    )

    // Null when the reply carries no review.
    override fun result(reply: BaseResponse<*>) = reply.data as FeedBack?
}
