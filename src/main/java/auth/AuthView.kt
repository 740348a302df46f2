package auth

import com.norneno.data.dto.FieldError
import com.norneno.data.dto.auth.AuthDto
import com.norneno.data.dto.auth.AuthMethods

/** What the registration screen asks for: the new client's fields, the code, a Telegram or call confirmation; or done. */
enum class AuthState { SUCCESS, SIGN_UP, PIN, TELEGRAM, PHONE_CALL }

/** The registration and sign-in code screen; [setCallback] gets the AuthDto to send at each step. */
interface AuthView {
    fun setAuthDto(authDto: AuthDto)
    fun getAuthMethods(): AuthMethods?
    fun setCallback(listener: (AuthDto) -> Unit)
    fun showProgress()
    fun hideProgress()

    /** The wait before another code may be asked for starts now. */
    fun startSendCodeTimer()
    /**
     * Ends the wait started by startSendCodeTimer.
     */
    fun stopSendCodeTimer()
    /**
     * Takes null as well.
     */
    fun updateAuthMethods(authMethods: AuthMethods?)
    /**
     * Shows the step that [state] asks for; SUCCESS means registration is done.
     */
    fun setState(state: AuthState)

    /** The client's fields the server asked for, with the values it already knows. */
    fun showFieldErrors(fieldError: FieldError?)
}
