/*
 * Whether a customer's review counts as positive or as negative.
 */
package com.norneno.data.dto.feedback

enum class FeedBackType { POSITIVE, NEGATIVE }
