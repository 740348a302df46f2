package com.norneno.data.dto.feedback

import java.util.Date

/** An order the customer may review. */
class OrderFeedback(val id: Long? = null, val number: String? = null, val date: Date? = null)
