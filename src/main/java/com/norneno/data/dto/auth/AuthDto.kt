package com.norneno.data.dto.auth

import com.norneno.data.dto.Gender

/**
 * One sign-in: the phone and captcha, the code ([code] null asks for one), and for a new client the
 * registration fields; the server adds the [methods] and, for CALL_TO_NUMBER, the [callPhone].
 */
class AuthDto {
    var phone: String? = null
    var captcha: String? = null
    var referralCode: String? = null
    var code: String? = null
    var name: String? = null
    var birthday: String? = null
    var gender: Gender? = null
    var methods: AuthMethods? = null
    var callPhone: String? = null

    /** Forgets the code and the registration fields, to start a sign-in over. */
    fun clearAddFields() {
        // Phone, captcha, referralCode, methods and callPhone are kept; only the code and the
        // registration fields are cleared.
        code = null
        name = null
        birthday = null
        gender = null
    }
}
