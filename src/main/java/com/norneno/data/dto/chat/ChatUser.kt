package com.norneno.data.dto.chat

/** Who wrote a chat message; anyone else is the shop. */
enum class ChatUser { CLIENT }
