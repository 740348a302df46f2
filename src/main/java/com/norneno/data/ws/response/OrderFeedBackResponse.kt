package com.norneno.data.ws.response

import com.norneno.data.dto.feedback.OrderFeedback

/** The customer's orders that can still be reviewed. */
class OrderFeedBackResponse(val orderFeedBacks: List<OrderFeedback>? = null) : BaseResponse<Any>()
