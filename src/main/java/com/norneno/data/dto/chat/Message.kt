/*
 * A chat message; an author other than CLIENT is the shop.
 */
package com.norneno.data.dto.chat

import java.util.Date

class Message(val text: String? = null, val from: ChatUser? = null, val isShownName: Boolean? = null, val date: Date? = null)
