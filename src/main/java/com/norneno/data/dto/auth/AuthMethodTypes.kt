package com.norneno.data.dto.auth

/** How the sign-in code reaches the customer. */
enum class AuthMethodTypes { SMS_CODE, CALL_CODE, TELEGRAM, CALL_TO_NUMBER }
