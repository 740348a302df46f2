package y1

import com.norneno.data.dto.auth.AuthDto

/** The login screen: the phone (with the captcha and the referral code) that asks for a sign-in code. */
interface LoginView {
    fun showProgress()
    fun hideProgress()
    /**
     * Called on submit with the filled-in request and the isTelegram choice.
     */
    fun setSubmitListener(listener: (AuthDto, isTelegram: Boolean) -> Unit)

    /** A new captcha picture, and the answer typed for the old one cleared. */
    fun resetCaptcha()
    fun clearCaptcha()
}
