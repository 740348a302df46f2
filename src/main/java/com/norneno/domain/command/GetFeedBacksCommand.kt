package com.norneno.domain.command

import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.FeedBackResponse
import m3.FeedBackFilter

/** A page of the chain's reviews by [filter], newest first: after the review [lastId] (null = from the newest). */
class GetFeedBacksCommand(private val filter: FeedBackFilter, private val lastId: String?) :
    Command<FeedBackResponse>("feedbacks", FeedBackResponse::class.java) {

    /**
     * filter goes by its enum name, so renaming a FeedBackFilter constant changes the request.
     */
    override fun params() = location() + mapOf(
        "session_id" to UserPref.sessionId, "filter" to filter.name, "last_id" to lastId, "count" to COUNT
    )

    companion object {
        // The page size, sent as count.
        const val COUNT = 10
    }
}
