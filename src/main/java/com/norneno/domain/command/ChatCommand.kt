package com.norneno.domain.command

import com.google.gson.reflect.TypeToken
import com.norneno.data.dto.chat.Message
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.BaseResponse

/** The session's chat with the shop, oldest first; with [text], sends that message first. */
class ChatCommand(private val text: String? = null) :
    Command<List<Message>>("chat", object : TypeToken<BaseResponse<List<Message>>>() {}.type) {

    // A null text is still sent, under its key; that call only reads the chat.
    override fun params() = mapOf("session_id" to UserPref.sessionId, "text" to text)

    // A reply without data gives an empty chat, never null.
    @Suppress("UNCHECKED_CAST")
    override fun result(reply: BaseResponse<*>) = reply.data as List<Message>? ?: emptyList()
}
