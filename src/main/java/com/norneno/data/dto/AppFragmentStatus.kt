package com.norneno.data.dto

/** Which screen is in front, for deciding how a push message is shown. */
enum class AppFragmentStatus { NOT_OPEN, CHAT_FRAGMENT, ANOTHER }
