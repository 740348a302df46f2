/*
 * The reviews reply; feedBacks exposes data under its own name.
 */
package com.norneno.data.ws.response

import com.norneno.data.dto.feedback.FeedBack

class FeedBackResponse : BaseResponse<List<FeedBack>>() {
    val feedBacks: List<FeedBack>? get() = data
}
