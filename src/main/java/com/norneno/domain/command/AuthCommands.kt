package com.norneno.domain.command

import attempts.SendAttempts
import com.google.gson.reflect.TypeToken
import com.norneno.data.dto.auth.AuthDto
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.BaseResponse

/**
 * Asks the server to send the sign-in code to [dto]'s phone (through Telegram when [telegram]); the
 * reply tells how it comes (methods, callPhone). A phone the server doesn't know needs the new
 * client's fields first (error 7).
 */
class SendCodeCommand(private val dto: AuthDto, private val telegram: Boolean) :
    Command<AuthDto>("auth/code", object : TypeToken<BaseResponse<AuthDto>>() {}.type) {

    // The new client's fields go with every request; null ones stay in the map. attempt sends
    // SendAttempts.count as it is now.
    override fun params() = location() + mapOf(
        "phone" to dto.phone, "phone_format_id" to LocationPref.phoneFormatId, "captcha" to dto.captcha,
        "referral_code" to dto.referralCode, "name" to dto.name, "birthday" to dto.birthday, "gender" to dto.gender,
        "telegram" to telegram, "attempt" to SendAttempts.count
    )

    // A reply without data gives null.
    override fun result(reply: BaseResponse<*>) = reply.data as AuthDto?
}

/** Signs in with the code sent (or, without one, the Telegram or call confirmation); keeps the session it gets in UserPref. */
class SignInCommand(private val dto: AuthDto) :
    Command<String>("auth/sign_in", object : TypeToken<BaseResponse<String>>() {}.type) {

    override fun params() = location() + mapOf("phone" to dto.phone, "code" to dto.code)

    // saveSessionId is called even when the reply has no data, and then gets null.
    override fun result(reply: BaseResponse<*>) = (reply.data as String?).also { UserPref.saveSessionId(it) }
}

/** A new captcha picture for this device: a PNG, in Base64. */
class CaptchaCommand : Command<String>("captcha", object : TypeToken<BaseResponse<String>>() {}.type) {
    // Sends no location and no session.
    override fun params() = emptyMap<String, Any?>()

    override fun result(reply: BaseResponse<*>) = reply.data as String?
}
