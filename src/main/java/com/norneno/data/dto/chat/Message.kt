package com.norneno.data.dto.chat

class Message(val text: String? = null, val from: ChatUser? = null, val isShownName: Boolean? = null)
