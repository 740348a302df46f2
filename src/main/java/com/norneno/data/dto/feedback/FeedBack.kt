package com.norneno.data.dto.feedback

import java.util.Date

/** A customer's review, and the shop's [answer]. */
class FeedBack(
    val id: String = "",
    val name: String? = null,
    val text: String? = null,
    val answer: String? = null,
    val imageUrl: String? = null,
    val date: Date? = null,
    val status: FeedBackType? = null,
    val isPublished: Boolean = false
)
