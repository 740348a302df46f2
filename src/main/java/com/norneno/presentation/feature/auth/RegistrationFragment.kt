/*
 * Reads the AuthDto and the Telegram flag that create() stored in the arguments, gives the dto to
 * the AuthView and sends every callback from the view through next(). next() picks one step from
 * the dto's state: open the profile once the user is registered, request a code while none is
 * entered, or sign in. sendCode and codeSent move the view between the sign-up, PIN, Telegram and
 * phone-call states, and signIn ends in SUCCESS, which leads back to next() and on to the profile.
 */
package com.norneno.presentation.feature.auth

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.display.PhoneDialer
import attempts.SendAttempts
import auth.AuthState
import auth.AuthView
import com.NorneNo.Spb1000Obedov.R
import com.google.gson.Gson
import com.norneno.data.dto.FieldError
import com.norneno.data.dto.auth.AuthDto
import com.norneno.data.dto.auth.AuthMethodTypes
import com.norneno.data.dto.auth.AuthMethods
import com.norneno.data.pref.UserPref
import com.norneno.domain.command.SendCodeCommand
import com.norneno.domain.command.SignInCommand
import com.norneno.domain.exception.ClientFieldsException
import com.norneno.domain.exception.WrongSmsCodeException
import p1.ResourceStrings
import p1.showMessageDialog
import r1.runCommand
import x1.AppScreens

/**
 * The registration and code screen (AuthViewImpl) for the phone that the login screen sent: the new
 * client's fields when the server asked for them, the code (or the Telegram or call confirmation),
 * then the session and the profile.
 */
class RegistrationFragment : Fragment(R.layout.fragment_registration) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val auth = view as AuthView
        // The dto arrives as a JSON string because create() serialises it with Gson, and
        // requireArguments() throws if the fragment was not made through create().
        val dto = Gson().fromJson(requireArguments().getString(AUTH), AuthDto::class.java)
        val telegram = requireArguments().getBoolean(TELEGRAM)
        auth.setAuthDto(dto)
        auth.setCallback { next(auth, it, telegram) }
        // With no auth methods the screen opens on the new client's fields, seeded with the dto's
        // name and birthday. Otherwise a code was already sent, so the screen opens on the
        // matching code step with the resend timer running.
        if (dto.methods == null) {
            auth.showFieldErrors(FieldError(dto.name, dto.birthday))
        } else {
            codeSent(auth, dto.methods)
            auth.startSendCodeTimer()
        }
    }

    private fun next(auth: AuthView, dto: AuthDto, telegram: Boolean) {
        val method = dto.methods?.current
        when {
            // This check comes first, so a callback after a successful sign-in resets the send
            // attempts and opens the profile instead of sending another code.
            UserPref.isUserRegistered() -> {
                SendAttempts.count = 0
                ResourceStrings.getRouter().navigateTo(AppScreens.profile(), true)
            }
            // Telegram and call confirmations never need a typed code, so for them a null code
            // falls through to signIn rather than requesting a new code.
            dto.code == null && method != AuthMethodTypes.TELEGRAM && method != AuthMethodTypes.CALL_TO_NUMBER -> sendCode(auth, dto, telegram)
            else -> {
                // The call method dials the number the server returned and then still goes on to
                // sign in.
                if (method == AuthMethodTypes.CALL_TO_NUMBER) dial(dto.callPhone.orEmpty())
                signIn(auth, dto)
            }
        }
    }

    private fun sendCode(auth: AuthView, dto: AuthDto, telegram: Boolean) {
        auth.showProgress()
        // On failure both the progress and the timer stop, but only a ClientFieldsException moves
        // the view to sign-up with the server's field errors. Any other error leaves the current
        // state as it was.
        runCommand(SendCodeCommand(dto, telegram), onError = { error ->
            auth.hideProgress()
            auth.stopSendCodeTimer()
            if (error is ClientFieldsException) {
                auth.setState(AuthState.SIGN_UP)
                auth.showFieldErrors(error.fieldError)
            }
        }) { reply ->
            auth.hideProgress()
            // callPhone is kept on the dto so that a later next() can dial it. A null reply gives
            // null methods, and codeSent then shows the PIN state.
            dto.callPhone = reply?.callPhone
            codeSent(auth, reply?.methods)
        }
    }

    private fun codeSent(auth: AuthView, methods: AuthMethods?) {
        auth.updateAuthMethods(methods)
        auth.setState(
            when (methods?.current) {
                AuthMethodTypes.TELEGRAM -> AuthState.TELEGRAM
                AuthMethodTypes.CALL_TO_NUMBER -> AuthState.PHONE_CALL
                else -> AuthState.PIN
            }
        )
    }

    private fun signIn(auth: AuthView, dto: AuthDto) {
        auth.showProgress()
        // Only a wrong code shows a dialog; any other failure just hides the progress.
        runCommand(SignInCommand(dto), onError = { error ->
            auth.hideProgress()
            if (error is WrongSmsCodeException) context?.showMessageDialog(R.string.error_wrong_code) {}
        }) {
            auth.hideProgress()
            auth.setState(AuthState.SUCCESS)
        }
    }

    /**
     * When no dialer app is installed, the exception is swallowed and next() still goes on to
     * signIn.
     */
    private fun dial(phone: String) = try {
        PhoneDialer.dial(requireContext(), phone)
    } catch (e: ActivityNotFoundException) {
    }

    companion object {
        private const val AUTH = "auth"
        private const val TELEGRAM = "telegram"

        fun create(dto: AuthDto, telegram: Boolean) =
            RegistrationFragment().apply { arguments = bundleOf(AUTH to Gson().toJson(dto), TELEGRAM to telegram) }
    }
}
