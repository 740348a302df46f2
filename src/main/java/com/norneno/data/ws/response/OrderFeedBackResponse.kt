package com.norneno.data.ws.response

import com.norneno.data.dto.feedback.OrderFeedback

/** The customer's orders that can still be reviewed. */
class OrderFeedBackResponse : BaseResponse<List<OrderFeedback>>() {
    /**
     * The same list as data; null when the reply carries none.
     */
    val orderFeedBacks: List<OrderFeedback>? get() = data
}
