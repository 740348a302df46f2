/*
 * Login form view that builds its input fields when inflated, gathers the phone, referral code and
 * captcha through a field-list callback, checks them on submit and passes a shared AuthDto to a
 * listener. onFinishInflate sets up the toolbar, the optional captcha view, the fields and both
 * buttons. populateFields records the created inputs in inputViews, which setInputValue and the
 * submit check later read. The field callback writes the phone into authDto and keeps the referral
 * code and captcha in fields that submit checks. If no submit listener was set, a valid submit
 * stops after filling authDto.
 */
package com.norneno.presentation.feature.auth.view

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.auth.AuthDto
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.managers.FlagListManager
import com.norneno.domain.managers.TextDataManager
import com.norneno.domain.utility.PhoneFormatUtils
import com.norneno.presentation.base.view.IconImageView
import com.norneno.presentation.base.view.LoginButtonView
import com.norneno.presentation.base.view.UnderlineTextView
import com.norneno.presentation.base.view.base.BaseTextView
import com.norneno.presentation.base.view.titlelist.TitleListView
import com.norneno.presentation.base.view.toolbar.FSToolbar
import app.display.PhoneFormatter
import app.display.PromoCodeFormatter
import g2.ContainerUtils
import input.InputViewType
import fields.FieldKey
import fields.FieldModel
import v1.DialogBuilder
import v1.addButton
import extensions.bindView
import utils.formatAmount
import p1.ResourceStrings.getString as getStringRes
import extensions.hide
import extensions.hideKeyboard
import p1.openUrl
import extensions.setVisible
import p1.showDialog
import p1.showMessageDialog
import y1.CaptchaView
import y1.LoginView
import form.FormField
import java.util.LinkedHashMap

class LoginViewImpl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): RelativeLayout(context, attrs, defStyleAttr), LoginView {

    /**
     * Receives the shared authDto and whether the Telegram button, not the sign-in button, started
     * the submit.
     */
    private var submitListener: ((AuthDto, isTelegram: Boolean) -> Unit)? = null
    /**
     * Created only when the captcha is enabled during inflation, so while it is null the ?. calls
     * on it do nothing.
     */
    private var captchaView: CaptchaView? = null

    private val loginToolbar: FSToolbar by bindView(R.id.loginToolbar)
    private val loginPrivacy: UnderlineTextView by bindView(R.id.loginPrivacy)
    private val loginBonus: BaseTextView by bindView(R.id.loginBonus)
    private val loginFields: FrameLayout by bindView(R.id.loginFields)
    private val loginProgressView: View by bindView(R.id.loginProgressView)
    private val loginContainer: LinearLayout by bindView(R.id.loginContainer)
    private val loginCaptchaRefresh: IconImageView by bindView(R.id.loginCaptchaRefresh)
    private val loginButton: LoginButtonView by bindView(R.id.loginButton)
    private val telegramButtonView: LoginButtonView by bindView(R.id.telegram_button)

    /**
     * A single instance reused across submits, so a value such as the phone stays from an earlier
     * attempt unless it is overwritten.
     */
    private val authDto by lazy { AuthDto() }

    private var referralCode: String? = null
    /**
     * Latest text from the captcha field; it starts empty, so a submit with the captcha enabled
     * fails until at least three characters are typed.
     */
    private var captcha: String = ""
    /**
     * LinkedHashMap keeps the fields in the order TitleListView created them, which is the order
     * the lookups and the submit check walk them.
     */
    private val inputViews: MutableMap<FieldKey, FormField> = LinkedHashMap()
    private val textManager by lazy { TextDataManager() }
    /**
     * Read once when the view is constructed; after that only enableCaptcha changes it.
     */
    private var captchaEnabled = SettingsPref.isCaptchaEnabled()
    /**
     * Assigned in populateFields from FlagListManager, so it stays null until the view has been
     * inflated.
     */
    var refreshPhoneNumberField: (() -> Unit)? = null
    var flagListListener: ((phoneFormatId: String) -> Unit)? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        updateContainerLayout()

        loginToolbar.apply {
            setTitle(R.string.auth_login)
            navigationClickListener = { }
        }

        if (captchaEnabled) {
            captchaView = CaptchaView(context).apply {
                setup()
                loadCaptcha()
            }
            captchaView?.setRefreshClickListener { setInputValue(TextDataModelName.CLIENT_CAPTCHA, "") }
        }

        // Must run after captchaView is created, because populateFields inserts that view into the
        // field list.
        populateFields()

        loginButton.apply {
            bind(text = R.string.auth_sign_in)
            clickListener = { submit(false) }
        }

        telegramButtonView.apply {
            bind(R.color.telegram_color, text = R.string.login_telegram_title)
            clickListener = { submit(true) }
        }

        loginPrivacy.setOnClickListener { context.openUrl(LocationPref.getPolicyString(), true) }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        updateContainerLayout()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The refresh icon is cleared only in captcha mode, matching when the captcha is used.
        if (captchaEnabled) {
            loginCaptchaRefresh.clearAnimation()
        }
    }

    override fun showProgress() {
        loginProgressView.setVisible(true)
    }

    override fun hideProgress() {
        loginProgressView.hide()
    }

    override fun setSubmitListener(listener: (AuthDto, isTelegram: Boolean) -> Unit) {
        submitListener = listener
    }

    override fun resetCaptcha() {
        captchaView?.loadCaptcha()
        setInputValue(TextDataModelName.CLIENT_CAPTCHA, "")
    }

    /**
     * Uses the first entry whose key has the given model name; if there is no such field, for
     * example when the captcha is disabled, nothing changes.
     */
    private fun setInputValue(type: TextDataModelName, value: String) {
        inputViews.entries
            .firstOrNull { (model, _) -> model.modelName == type }
            ?.value
            ?.let {
                it.setValue(value)
            }
    }

    private fun updateContainerLayout() {
        ContainerUtils.setContainerParams(loginContainer)
    }

    /**
     * Checks run in order (field contents, captcha length, referral code length), and the first
     * failure shows a dialog and returns before the listener is called.
     */
    private fun submit(isTelegram: Boolean) {

        fun dialogErrorHandler(dialogBuilder: DialogBuilder) {
            dialogBuilder.addButton(R.string.general_good) { }
        }

        fun captchaErrorHandler(dialogBuilder: DialogBuilder) {
            dialogBuilder.addButton(R.string.general_good) { }
        }

        fun referralOkHandler(dialogBuilder: DialogBuilder) {
            dialogBuilder.addButton(R.string.general_good) { }
        }

        // Gets the input views and the phone pattern for the current format id; a non-null result
        // is the message to show.
        val invalidInputsMessage = textManager.checkInputDataFields(
            inputViews,
            PhoneFormatUtils.getPhoneRegularById(
                true,
                clientPhoneFormatId
            )
        )

        if (invalidInputsMessage != null) {
            context.showDialog(invalidInputsMessage, builder = ::dialogErrorHandler)
            return
        }

        if (captchaEnabled) {
            // For example, "ab" shows the captcha error, while "abc" passes and is copied into
            // authDto.
            if (captcha.length < 3) {
                context.showDialog(
                    R.string.general_error_captcha,
                    dialogHandler = ::captchaErrorHandler
                )
                return
            }
            authDto.captcha = captcha
        }

        val code = referralCode
        // With referrals disabled or no code typed, the else branch clears authDto.referralCode so
        // a code from an earlier submit is not sent again.
        if (SettingsPref.isReferralEnable() && code != null && code.isNotEmpty()) {
            // A code of another length than PromoCodeFormatter.codeLength() stops the submit with a
            // dialog.
            if (code.length != PromoCodeFormatter.codeLength()) {
                context.showDialog(
                    R.string.general_error_referral_code,
                    dialogHandler = ::referralOkHandler
                )
                return
            }
            // Only a code of the full length is sent
            if (code.length == PromoCodeFormatter.codeLength()) authDto.referralCode = PromoCodeFormatter.formatCode(code)
        } else {
            authDto.referralCode = null
        }

        authDto.clearAddFields()
        submitListener?.invoke(authDto, isTelegram)
    }

    private fun populateFields() {
        // Clearing first lets this method run again from enableCaptcha without duplicating views
        // or map entries.
        inputViews.clear()
        loginFields.removeAllViews()

        val titleList = TitleListView(context = context)

        val phoneModel = FieldModel(
            clientType = TextDataModelName.CLIENT_PHONE,
            hint = getStringRes(TextDataModelName.CLIENT_PHONE.hintResId),
            isHiddenView = false
        )
        phoneModel.phoneFormatId = clientPhoneFormatId

        // Fields appear in this order: phone, then the referral code if enabled, then the captcha
        // if enabled.
        val fieldList = mutableListOf(phoneModel)

        if (SettingsPref.isReferralEnable()) {
            val model = FieldModel(
                TextDataModelName.CLIENT_REFERRAL_CODE,
                getStringRes(TextDataModelName.CLIENT_REFERRAL_CODE.hintResId),
                false,
                InputViewType.EDIT,
                false
            )
            fieldList.add(model)
        }
        if (captchaEnabled) {
            val model = FieldModel(
                TextDataModelName.CLIENT_CAPTCHA,
                getStringRes(TextDataModelName.CLIENT_CAPTCHA.hintResId),
                false,
                InputViewType.EDIT,
                true
            )
            fieldList.add(model)
        }

        titleList.updateTitle(
            title = null,
            items = fieldList,
            parentView = loginFields
        )
        titleList.setDividerHidden(false)

        // The phone is formatted with the pattern for the current format id, and only a non-empty
        // result replaces authDto.phone, so a value that cannot be formatted leaves the previous
        // phone in place.
        titleList.listener = { modelType, value ->
            when (modelType) {
                TextDataModelName.CLIENT_PHONE -> {
                    val phone = PhoneFormatter.formatPhone(
                        value, PhoneFormatUtils.getPhoneRegularById(
                            true,
                            clientPhoneFormatId
                        )
                    )
                    if (!phone.isNullOrEmpty()) authDto.phone = phone
                }
                // Stored without checks here; submit validates the length.
                TextDataModelName.CLIENT_REFERRAL_CODE -> referralCode = value
                TextDataModelName.CLIENT_CAPTCHA -> captcha = value
                else -> Unit
            }
        }

        // Present only in captcha mode, so the captcha image is added to the list only then.
        captchaView?.let {
            titleList.addViewAtIndexFromEnd(it, 1)
        }

        loginFields.addView(titleList)
        // Read after updateTitle so the map holds the views just built for fieldList.
        inputViews.putAll(titleList.inputViews)

        // Reads the format id when it is called, not when it is created, so it always reports the
        // currently stored format.
        val changePhoneFormatIdMethod = {
            val phoneFormatId = clientPhoneFormatId
            hideKeyboard()
            flagListListener?.invoke(phoneFormatId)
        }
        val flagListManager = FlagListManager()
        // The trailing lambda gives the manager the current format id each time it asks for it.
        refreshPhoneNumberField = flagListManager.getListener(
            phoneModel,
            titleList,
            changePhoneFormatIdMethod,
            loginFields,
            inputViews
        ) { clientPhoneFormatId }
        flagListManager.initManager(phoneModel, titleList, changePhoneFormatIdMethod)

        // A null anywhere in the settings chain gives 0.0, which keeps the bonus line hidden.
        val bonuses = SettingsPref.getBonusesSettings()?.ruleSettings?.accrual?.registrationBalance ?: 0.0

        val bonusesVisible =
            bonuses > 0.0 && SettingsPref.isBonusesEnable()
        loginBonus.setVisible(bonusesVisible)
        // The text is filled even when the line is hidden.
        loginBonus.text = getStringRes(R.string.auth_register_bonuses).format(bonuses.formatAmount())
    }

    private val clientPhoneFormatId: String
        get() = LocationPref.phoneFormatId.orEmpty()

    fun isCaptchaEnabled() = captchaEnabled

    // Rebuilds the form with the captcha field
    fun enableCaptcha() {
        captchaEnabled = true
        // Running onFinishInflate again also rebinds the toolbar and buttons and creates and loads
        // a new CaptchaView; referralCode and captcha keep their earlier values even though the
        // fields are rebuilt empty.
        onFinishInflate()
    }

    override fun clearCaptcha() {
        // Clears only the field view, through setInputValue.
        setInputValue(TextDataModelName.CLIENT_CAPTCHA, "")
    }
}
