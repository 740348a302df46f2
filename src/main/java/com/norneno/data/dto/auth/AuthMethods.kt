package com.norneno.data.dto.auth

/** The sign-in method in use, and the one offered if the code does not come. */
class AuthMethods(val current: AuthMethodTypes? = null, val next: AuthMethodTypes? = null)
