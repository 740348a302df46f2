/*
 * Implements an authentication screen as a custom layout that collects name, birthday and gender,
 * then switches to code entry, Telegram or phone-call modes as the caller sets an AuthState. Every
 * user action ends by passing the one shared, mutable authDto to the single registered callback.
 * The caller is expected to supply the DTO through setAuthDto, register the callback, and drive
 * the modes through setState. The resend cooldown is a timestamp kept in UserPref, so elapsed
 * seconds are recomputed on each read, and a main-thread Runnable reposts itself every second to
 * refresh the countdown. onFinishInflate wires the listeners and enters SIGN_UP, and detaching
 * cancels the timer and closes the birthday dialog.
 */
package com.norneno.presentation.feature.auth.view

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import g2.ContainerUtils
import attempts.SendAttempts
import auth.AuthState
import auth.AuthView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.FieldError
import com.norneno.data.dto.Gender
import com.norneno.data.dto.auth.AuthDto
import com.norneno.data.dto.auth.AuthMethodTypes
import com.norneno.data.dto.auth.AuthMethods
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.UserPref
import com.norneno.domain.managers.TextDataManager
import com.norneno.domain.utility.NorneNoCalendar
import com.norneno.domain.utility.PhoneFormatUtils
import com.norneno.presentation.base.view.PrimaryButtonView
import com.norneno.presentation.base.view.base.BaseTextView
import com.norneno.presentation.base.view.pinCode.PinEntryEditText
import com.norneno.presentation.base.view.titlelist.TitleListView
import com.norneno.presentation.base.view.toolbar.FSToolbar
import com.norneno.presentation.base.view.wheelPicker.CustomDateTimePicker
import extensions.bindView
import p1.createAlertDialog
import p1.ResourceStrings.getQuantityString
import p1.ResourceStrings.getString as getStringFromResources
import extensions.hide
import extensions.hideKeyboard
import extensions.setVisible as show
import p1.showDialog
import extensions.showKeyboard
import fields.FieldKey
import fields.FieldModel
import form.FormField
import input.InputViewType
import java.util.Calendar
import app.display.PhoneFormatter

// Seconds to wait before a new code may be requested
private const val WAIT_SEND_CODE_SEC = 60L

// Subtracted from the current year to get the latest selectable birth year
private const val MIN_AUTH_AGE = 11

internal class AuthViewImpl : RelativeLayout, AuthView {

    private val registrationSendCodeAgain: BaseTextView by bindView(R.id.registrationSendCodeAgain)
    private val registrationCodeSms: BaseTextView by bindView(R.id.registrationCodeSms)
    private val registrationPhone: BaseTextView by bindView(R.id.registrationPhone)
    private val registrationToolbar: FSToolbar by bindView(R.id.registrationToolbar)
    private val registrationFields: LinearLayout by bindView(R.id.registrationFields)
    private val registrationPinView: PinEntryEditText by bindView(R.id.registrationPinView)
    private val registrationTextContainer: LinearLayout by bindView(R.id.registrationTextContainer)
    private val registrationPinContainer: LinearLayout by bindView(R.id.registrationPinContainer)
    private val registrationPinBottomContainer: LinearLayout by bindView(R.id.registrationPinBottomContainer)
    private val registrationButton: PrimaryButtonView by bindView(R.id.registrationButton)
    private val registrationProgressView: View by bindView(R.id.registrationProgressView)
    private val registrationSendCodeTimer: BaseTextView by bindView(R.id.registrationSendCodeTimer)
    private val registrationContainer: LinearLayout by bindView(R.id.registrationContainer)

    internal var titleList: TitleListView? = null
    /**
     * The field listeners, pin submission and requestSendCode all edit this instance in place, and
     * each callback call receives this same object; while it is null, those edits and callback
     * calls silently do nothing.
     */
    internal var authDto: AuthDto? = null
    private var callback: ((AuthDto) -> Unit)? = null

    private val genders = Gender.values()
    private val inputViews = mutableMapOf<FieldKey, FormField>()
    private val textDataManager: TextDataManager by lazy { TextDataManager() }
    /**
     * Starts as SUCCESS, which differs from SIGN_UP, so the equality guard in setState lets the
     * SIGN_UP call from onFinishInflate run.
     */
    private var state: AuthState = AuthState.SUCCESS

    /**
     * Bound to the main looper, so timerRunnable runs on the UI thread and may touch the views
     * directly.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Whole seconds since the stored send timestamp, truncated by integer division: 59,999 ms
     * gives 59 and 61,000 ms gives 61.
     */
    private val diffSendCodeSeconds: Long
        get() {
            val timestamp = UserPref.sendCodeTimestamp
            return (NorneNoCalendar.getInstance().timeInMillis - timestamp) / 1000
        }

    /**
     * Label for the resend control, chosen from the next method; any other value, including null,
     * gives an empty label.
     */
    private val againText: String
        get() = when (authDto?.methods?.next) {
            AuthMethodTypes.SMS_CODE -> getStringFromResources(R.string.auth_code_send)
            AuthMethodTypes.CALL_CODE -> getStringFromResources(R.string.auth_call_send_again)
            else -> ""
        }

    private val timerText: String
        get() = getStringFromResources(R.string.auth_send_again)

    /**
     * Remaining seconds are 60 minus elapsed, so 15 s elapsed gives 45. That number is both the
     * plural quantity and its format argument, and the result is placed into the auth_send_again
     * format. It reads 0 when exactly 60 s have passed.
     */
    private val timerTextWithSeconds: String get() {
        val sec = (WAIT_SEND_CODE_SEC - diffSendCodeSeconds).toInt()
        return getQuantityString(R.string.plurals_seconds_few, sec, sec).let {
            timerText.format(it)
        }
    }

    /**
     * Each tick either ends the loop or reposts itself one second later. When elapsed is 60 s or
     * less, it shows the countdown and keeps resend disabled. At 61 truncated seconds it hides the
     * countdown, enables resend and stops reposting.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            // Methods are known but there is no next method, so resend stays disabled and the loop
            // ends for good.
            if (authDto?.methods != null && authDto?.methods?.next == null) {
                registrationSendCodeTimer.hide()
                registrationSendCodeAgain.isEnabled = false
                return
            }

            if (diffSendCodeSeconds > WAIT_SEND_CODE_SEC) {
                registrationSendCodeTimer.hide()
                registrationSendCodeAgain.isEnabled = true
            } else {
                registrationSendCodeTimer.show()
                registrationSendCodeAgain.isEnabled = false
                registrationSendCodeTimer.text = timerTextWithSeconds
                handler.postDelayed(this, 1000)
            }
        }
    }

    private val dateTimeDialog: AlertDialog by lazy {
        context.createAlertDialog(message = getStringFromResources(R.string.general_error_birthday),
                view = wheelPicker, builder = BirthdayDialogAction(this))
    }

    /**
     * With a current year of Y, the latest birth year offered is Y − 11.
     */
    internal val wheelPicker: CustomDateTimePicker = CustomDateTimePicker(context).apply {
        maxYear = NorneNoCalendar.getInstance().get(Calendar.YEAR) - MIN_AUTH_AGE
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    /**
     * The pin field is disabled while progress shows, so the code cannot be edited during a
     * pending request, and it is re-enabled when progress hides.
     */
    private fun setProgressVisible(isVisible: Boolean) {
        when {
            !isVisible -> {
                registrationProgressView.hide()
                registrationPinView.isEnabled = true
            }
            isVisible -> {
                registrationProgressView.show()
                registrationPinView.isEnabled = false
            }
        }
    }

    private fun updateContainerLayout() {
        ContainerUtils.setContainerParams(registrationContainer)
    }

    /**
     * The hint comes from the current method; CALL_TO_NUMBER first inserts callPhone. Any other
     * method, including null, falls back to the call-code hint.
     */
    private fun updateCodeAndPhoneTexts() {
        val codeHint = when (authDto?.methods?.current) {
            AuthMethodTypes.SMS_CODE -> getStringFromResources(R.string.auth_code_from_sms)
            AuthMethodTypes.TELEGRAM -> getStringFromResources(R.string.auth_action_telegram)
            AuthMethodTypes.CALL_TO_NUMBER -> String.format(getStringFromResources(R.string.auth_action_phone_call), authDto?.callPhone)
            else -> getStringFromResources(R.string.auth_code_from_call)
        }
        // The hint then goes through String.format again with an empty argument, which fills a
        // remaining %s placeholder with nothing.
        registrationCodeSms.text = String.format(codeHint, "")

        val phoneFormat = PhoneFormatUtils.getPhoneFormatById(id = LocationPref.phoneFormatId)
        // The phone is shown in the location's phone format; a null result shows as an empty text.
        registrationPhone.text = PhoneFormatter.format(authDto?.phone, phoneFormat) ?: ""
    }

    /**
     * Builds a name field, a clickable birthday field and a gender spinner inside a new
     * TitleListView. It clears inputViews first, because onSignInClick validates against that map.
     */
    private fun setupFields() {
        inputViews.clear()

        val titleList = TitleListView(context)

        val fields = mutableListOf<FieldModel>()
        fields.add(FieldModel(TextDataModelName.CLIENT_NAME, getStringFromResources(TextDataModelName.CLIENT_NAME.hintResId)))
        fields.add(FieldModel(TextDataModelName.CLIENT_BIRTHDAY, getStringFromResources(TextDataModelName.CLIENT_BIRTHDAY.hintResId), false, InputViewType.CLICK, false))
        fields.add(FieldModel(TextDataModelName.CLIENT_GENDER, getStringFromResources(TextDataModelName.CLIENT_GENDER.hintResId), false, InputViewType.SPINNER, false))

        // Ignores which field reported the click and always opens the birthday picker dialog.
        titleList.clickListener = { _: TextDataModelName ->
            dateTimeDialog.show()
        }

        // Name and birthday are written straight into authDto as they change; the gender value is
        // handled by GenderSpinnerListener instead.
        titleList.listener = { name: TextDataModelName, value: String ->
            when (name) {
                TextDataModelName.CLIENT_NAME -> authDto?.name = value
                TextDataModelName.CLIENT_BIRTHDAY -> authDto?.birthday = value
                else -> {}
            }
        }

        titleList.spinnerItemsCreator = setSpinnerItemsCreator@{ name: TextDataModelName ->
            return@setSpinnerItemsCreator when (name) {
                // Labels follow the order of Gender.values(), which is the order of the genders
                // array.
                TextDataModelName.CLIENT_GENDER -> genders.map { gender -> getStringFromResources(gender.hintRes) }
                else -> null
            }
        }

        titleList.spinnerListenerCreator = setSpinnerListenerCreator@{ name: TextDataModelName ->
            return@setSpinnerListenerCreator when (name) {
                TextDataModelName.CLIENT_GENDER -> GenderSpinnerListener(this)
                else -> null
            }
        }

        titleList.updateTitle(null, fields, registrationFields)
        registrationFields.addView(titleList)

        // Copies the field views created by updateTitle, so textDataManager can validate them
        // later.
        inputViews.putAll(titleList.inputViews)
        this.titleList = titleList
    }

    /**
     * A code shorter than six characters shows an error dialog and leaves the entered code in
     * place. Otherwise the code is stored on the DTO, the callback runs, and the field is cleared;
     * authDto.code keeps the submitted value.
     */
    private fun submitPinCode() {
        val pinCode = registrationPinView.pinCode
        if (pinCode.length < 6) {
            val message = String.format(getStringFromResources(R.string.auth_error_code_length), "6")
            context.showDialog(message, builder = PinLengthErrorAction)
            return
        }

        authDto?.code = pinCode
        authDto?.let { callback?.invoke(it) }

        hideKeyboard()
        registrationPinView.clearCode()
    }

    private fun submitAuth() {
        authDto?.let { callback?.invoke(it) }
    }

    /**
     * Dispatches by state. PIN submits the code, and TELEGRAM or PHONE_CALL pass the DTO on
     * unchanged. Every other state validates the sign-up fields: a non-null error message is shown
     * and stops there, otherwise a code is requested.
     */
    private fun onSignInClick(view: View) {
        if (state == AuthState.PIN) {
            submitPinCode()
        } else if (state == AuthState.TELEGRAM || state == AuthState.PHONE_CALL) {
            authDto?.let { callback?.invoke(it) }
        } else {
            val error = textDataManager.checkInputDataFields(inputViews, null)
            error?.let {
                context.showDialog(it, builder = OkDialogAction)
                return
            }

            hideKeyboard()
            requestSendCode()
        }
    }

    private fun onSendCodeAgainClick(view: View) {
        requestSendCode()
    }

    /**
     * Only methods other than TELEGRAM and CALL_TO_NUMBER are rate-limited and counted in
     * SendAttempts. With 30 s elapsed, the wait dialog shows 30 seconds left and nothing is sent.
     * When allowed, the code is cleared, the callback receives the DTO, and the cooldown restarts
     * at once, whatever the callback does.
     */
    private fun requestSendCode() {
        if (authDto?.methods?.current != AuthMethodTypes.TELEGRAM && authDto?.methods?.current != AuthMethodTypes.CALL_TO_NUMBER) {
            if (diffSendCodeSeconds <= WAIT_SEND_CODE_SEC) {
                context.showDialog(timerTextWithSeconds, builder = TimerWaitAction)
                return
            }

            SendAttempts.count++
        }

        // Clearing the code means the DTO passed on carries no code from an earlier attempt.
        authDto?.code = null
        registrationPinView.clearCode()
        authDto?.let { callback?.invoke(it) }
        startSendCodeTimer()
    }

    /**
     * Refreshes the hint and phone texts at once; the resend label changes only in
     * updateAuthMethods.
     */
    override fun setAuthDto(authDto: AuthDto) {
        this.authDto = authDto
        updateCodeAndPhoneTexts()
    }

    override fun getAuthMethods(): AuthMethods? = authDto?.methods

    override fun setCallback(listener: (AuthDto) -> Unit) {
        callback = listener
    }

    override fun showProgress() {
        setProgressVisible(true)
    }

    override fun hideProgress() {
        setProgressVisible(false)
    }

    /**
     * Stamps the current time, then removes any queued tick before posting, so only one repost
     * chain runs; two chains would each repost every second.
     */
    override fun startSendCodeTimer() {
        UserPref.sendCodeTimestamp = System.currentTimeMillis()
        handler.removeCallbacks(timerRunnable)
        handler.post(timerRunnable)
    }

    /**
     * Cancels the countdown and enables resend immediately.
     */
    override fun stopSendCodeTimer() {
        handler.removeCallbacks(timerRunnable)
        registrationSendCodeTimer.hide()
        registrationSendCodeAgain.isEnabled = true
        // Backdates the timestamp by 61 s. Elapsed time then passes the limit, so requestSendCode
        // (<=) and the runnable (>) both treat the cooldown as over at once.
        UserPref.sendCodeTimestamp = System.currentTimeMillis() - (WAIT_SEND_CODE_SEC + 1) * 1000
    }

    /**
     * Replaces the methods on the DTO, which does nothing while authDto is null, and refreshes the
     * hint and resend label. timerRunnable reads the new next method on its following tick.
     */
    override fun updateAuthMethods(authMethods: AuthMethods?) {
        authDto?.methods = authMethods
        updateCodeAndPhoneTexts()
        registrationSendCodeAgain.text = againText
    }

    /**
     * The early return makes a repeated state a no-op, so entering SUCCESS invokes the callback
     * only once per transition. PIN moves focus to the code field and opens the keyboard.
     */
    override fun setState(state: AuthState) {
        if (this.state == state) return
        this.state = state
        when (state) {
            AuthState.SIGN_UP -> {
                registrationToolbar.setTitle(R.string.title_info)
                registrationFields.show()
                registrationPinView.clearCode()
                registrationPinContainer.hide()
                registrationTextContainer.hide()
                registrationPinBottomContainer.hide()
                registrationButton.text = getStringFromResources(R.string.auth_register)
            }
            AuthState.PIN -> {
                registrationToolbar.setTitle(R.string.title_accept_code)
                registrationFields.hide()
                registrationPinContainer.show()
                registrationTextContainer.show()
                registrationPinBottomContainer.show()
                registrationPinView.requestFocus()
                registrationPinView.showKeyboard()
                registrationButton.text = getStringFromResources(R.string.auth_sign_in)
            }
            AuthState.TELEGRAM -> {
                registrationToolbar.setTitle(R.string.login_telegram_title)
                registrationFields.hide()
                registrationPinView.clearCode()
                registrationPinContainer.hide()
                registrationTextContainer.show()
                registrationPinBottomContainer.hide()
                registrationPhone.hide()
                registrationButton.text = getStringFromResources(R.string.about_social_open)
            }
            AuthState.PHONE_CALL -> {
                registrationToolbar.setTitle(R.string.general_call)
                registrationFields.hide()
                registrationPinView.clearCode()
                registrationPinContainer.hide()
                registrationTextContainer.show()
                registrationPinBottomContainer.hide()
                registrationPhone.hide()
                registrationButton.text = getStringFromResources(R.string.general_call)
            }
            // Changes no views and only hands the current DTO to the callback.
            AuthState.SUCCESS -> submitAuth()
            else -> {}
        }
    }

    /**
     * Copies any non-empty name and birthday from fieldError into both the DTO and the fields;
     * null or empty values are skipped. The birthday is reformatted through wheelPicker and then
     * locked against editing, and the button label becomes "next" in every case.
     */
    override fun showFieldErrors(fieldError: FieldError?) {
        if (fieldError == null) return

        val name = fieldError.name
        if (!name.isNullOrEmpty()) {
            authDto?.name = name
            titleList?.setValue(TextDataModelName.CLIENT_NAME, name)
        }

        val dateOfBirth = fieldError.dateOfBirth
        if (!dateOfBirth.isNullOrEmpty()) {
            authDto?.birthday = dateOfBirth
            titleList?.setValue(TextDataModelName.CLIENT_BIRTHDAY, wheelPicker.formatServerDate(dateOfBirth))
            titleList?.setItemEnabled(TextDataModelName.CLIENT_BIRTHDAY, false)
        }

        registrationButton.text = getStringFromResources(R.string.general_next)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Recomputes the container layout parameters after a configuration change such as
        // rotation.
        updateContainerLayout()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Dismissing the dialog here keeps it from outliving the view's window, and removing the
        // timer stops further ticks on the detached views.
        if (dateTimeDialog.isShowing) dateTimeDialog.dismiss()

        handler.removeCallbacks(timerRunnable)
    }

    /**
     * setupFields runs before setState(SIGN_UP), so the field list exists when that state makes it
     * visible. Entering six characters submits automatically, the same length submitPinCode
     * requires.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        updateContainerLayout()

        registrationToolbar.navigationClickListener = NavigationClickAction

        setupFields()

        registrationButton.setOnClickListener { onSignInClick(it) }
        registrationPinView.setPinCodeListener {
            if (it.length == 6) {
                submitPinCode()
            }
        }

        setState(AuthState.SIGN_UP)

        registrationSendCodeAgain.setOnClickListener { onSendCodeAgainClick(it) }
    }

    /**
     * Fills in a received code only while SMS_CODE is the current method; for any other method the
     * code is ignored.
     */
    fun setPinCodeFromSms(code: String) {
        if (getAuthMethods()?.current == AuthMethodTypes.SMS_CODE) {
            registrationPinView.setCode(code)
        }
    }
}
