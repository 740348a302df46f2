package com.norneno.data.dto.push

/** What a push message is about (its "type"); PLAIN is a plain notice. */
enum class PushType { PLAIN, ORDER_STATUS, SPECIAL_OFFER, BONUSES_EXPIRATION, FEEDBACK, CHAT }
