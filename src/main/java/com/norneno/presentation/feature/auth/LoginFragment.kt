/*
 * Wires the login view to the server. A submit shows the spinner and sends the phone data by
 * SendCodeCommand, and either answer hides the spinner again. A reply copies the sign-in methods
 * and call phone into the same AuthDto and opens registration. A ClientFieldsException also opens
 * registration, with the name and birthday the server returned, while captcha and referral errors
 * keep the user on this screen.
 */
package com.norneno.presentation.feature.auth

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.auth.AuthDto
import com.norneno.domain.command.SendCodeCommand
import com.norneno.domain.exception.ClientFieldsException
import com.norneno.domain.exception.InitCaptchaException
import com.norneno.domain.exception.ReferralCodeHaveOrdersException
import com.norneno.domain.exception.ReferralCodeNotFountException
import com.norneno.domain.exception.ReferralCodeRegistrationException
import com.norneno.domain.exception.WrongCaptchaException
import com.norneno.presentation.feature.auth.view.LoginViewImpl
import p1.ResourceStrings
import p1.createAlertDialog
import p1.showMessageDialog
import r1.runCommand
import v1.addAction
import v1.setOnDismissListener
import x1.AppScreens

/**
 * The login screen (LoginViewImpl): the phone asks the server for a sign-in code, and the
 * registration screen takes over, with the code or first the new client's fields.
 */
class LoginFragment : Fragment(R.layout.fragment_login) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout's root must be a LoginViewImpl, or the cast throws.
        val login = view as LoginViewImpl
        login.flagListListener = { choosePhoneFormat(login) }
        login.setSubmitListener { dto, telegram ->
            login.showProgress()
            // Errors not listed below only hide the spinner.
            runCommand(SendCodeCommand(dto, telegram), onError = { error ->
                login.hideProgress()
                when (error) {
                    is ClientFieldsException -> {
                        // The dto is changed in place, so the registration screen gets the phone
                        // data plus the fields the server sent; a null fieldError clears both.
                        dto.name = error.fieldError?.name
                        dto.birthday = error.fieldError?.dateOfBirth
                        openRegistration(dto, telegram)
                    }
                    is InitCaptchaException -> login.enableCaptcha()
                    is WrongCaptchaException -> login.resetCaptcha()
                    is ReferralCodeNotFountException -> context?.showMessageDialog(R.string.error_referral_not_found) {}
                    is ReferralCodeHaveOrdersException -> context?.showMessageDialog(R.string.error_referral_have_orders) {}
                    is ReferralCodeRegistrationException -> context?.showMessageDialog(R.string.error_referral_registration) {}
                }
            }) { reply ->
                login.hideProgress()
                // A null reply sets methods and callPhone to null but still opens registration.
                dto.methods = reply?.methods
                dto.callPhone = reply?.callPhone
                openRegistration(dto, telegram)
            }
        }
    }

    private fun openRegistration(dto: AuthDto, telegram: Boolean) =
        ResourceStrings.getRouter().navigateTo(AppScreens.registrationScreen(dto, telegram), false)

    /** The countries' phone formats; the phone field takes the one chosen. */
    private fun choosePhoneFormat(login: LoginViewImpl) {
        requireContext().createAlertDialog(view = layoutInflater.inflate(R.layout.custom_flag_list, null)) {
            addAction {}
            // On any dismissal, the phone field is refreshed if the view has a refresher, so it
            // picks up the format chosen in the list.
            setOnDismissListener { login.refreshPhoneNumberField?.invoke() }
        }.show()
    }
}
