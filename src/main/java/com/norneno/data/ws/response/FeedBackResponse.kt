package com.norneno.data.ws.response

import com.norneno.data.dto.feedback.FeedBack

class FeedBackResponse(val feedBacks: List<FeedBack>? = null) : BaseResponse<Any>()
