package com.norneno.data.dto.push

/** What a review push tells: the review was published, or answered. */
enum class FeedbackType { PUBLISHED_FEEDBACK, ANSWER_TO_FEEDBACK }
