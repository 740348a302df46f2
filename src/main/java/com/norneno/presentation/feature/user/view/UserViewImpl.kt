package com.norneno.presentation.feature.user.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.display.PhoneFormatter
import app.display.PromoCodeFormatter
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.Client
import com.norneno.data.dto.Gender
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.dto.vacancies.ClientCardType
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.utility.NorneNoCalendar
import com.norneno.domain.utility.PhoneFormatUtils
import com.norneno.presentation.base.view.IconImageView
import com.norneno.presentation.base.view.PrimaryButtonView
import com.norneno.presentation.base.view.base.BaseEditText
import com.norneno.presentation.base.view.base.BaseTextView
import com.norneno.presentation.base.view.inputView.TextInputView
import com.norneno.presentation.base.view.titlelist.TitleListView
import com.norneno.presentation.base.view.toolbar.FSToolbar
import com.norneno.presentation.base.view.wheelPicker.CustomDateTimePicker
import com.norneno.data.dto.Client as ClientDto
import input.InputViewType
import input.SpinnerListener
import fields.FieldModel
import user.UserView
import m2.SearchToolbarItem
import p1.ContextUtils
import utils.DialogUtils
import p1.ResourceStrings
import p1.setTextStyle as applyTextStyle
import utils.formatAmount as formatPercent
import utils.toBonusesFormat as formatSum
import extensions.hide
import extensions.hideKeyboard
import extensions.bindView as lazyFindView
import extensions.setVisible
import extensions.setVisible as show
import extensions.showKeyboard
import v1.addCancelButton as negativeButton
import v1.addButton as positiveButton
import v1.addButton as positiveTextButton
import x1.AppScreens
import form.FormField
import java.util.Calendar

/**
 * Экран профиля пользователя.
 */
class UserViewImpl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : RelativeLayout(context, attrs, defStyle), UserView {

    private val toolbarView: FSToolbar by lazyFindView(R.id.userToolbar)
    private val buttonView: PrimaryButtonView by lazyFindView(R.id.userButton)
    private val refreshView: SwipeRefreshLayout by lazyFindView(R.id.userRefresh)
    private val progressView: View by lazyFindView(R.id.userProgressView)
    private val fieldsView: LinearLayout by lazyFindView(R.id.userFields)
    private var toolbarAction: SearchToolbarItem? = null

    private var nameInput: FormField? = null
    private var birthdayInput: FormField? = null
    private var genderInput: FormField? = null
    private var bonusesInput: FormField? = null
    private var referralInput: FormField? = null
    private var addressesInput: FormField? = null
    private var cardInput: FormField? = null

    private val genders = Gender.values()
    private var client: ClientDto? = null
    private var state = ViewState.NONE
    private var pendingBirthday: String? = null
    private var pendingGender: Gender? = null
    private var savedName: String? = null
    private var savedBirthday: String? = null
    private var savedGender: Gender? = null

    private var onSave: ((String?, String?, Gender?) -> Unit)? = null
    private var onLogout: (() -> Unit)? = null
    private var onDataRequest: ((String) -> Unit)? = null
    private var onDataDelete: (() -> Unit)? = null

    private val datePicker = CustomDateTimePicker(context).apply {
        // Caps the selectable birth year at eleven years before the current year; for example, in
        // a year 2030 the latest year offered is 2019.
        maxYear = NorneNoCalendar.getInstance().get(Calendar.YEAR) - 11
    }
    /**
     * Built lazily so the dialog is created only on the first birthday tap in EDIT.
     */
    private val birthdayDialog: AlertDialog by lazy {
        DialogUtils.createDatePickerDialog(
            context,
            title = ResourceStrings.getString(R.string.general_error_birthday),
            dateTimePicker = datePicker,
        ) {
            onBirthdayPicked()
        }
    }

    private enum class ViewState {
        NONE, EDIT
    }

    override fun setOnLogout(onLogout: () -> Unit) {
        this.onLogout = onLogout
    }

    override fun setOnRefresh(onRefresh: () -> Unit) {
        refreshView.setOnRefreshListener { onRefresh() }
    }

    override fun setOnDataRequest(onDataRequest: (String) -> Unit) {
        this.onDataRequest = onDataRequest
    }

    /**
     * Rebinding rebuilds every field and resets the pending and saved values to the client's, then
     * reapplies the current state so the new views match EDIT or NONE.
     */
    override fun setClient(client: Client?) {
        this.client = client
        bindClient(client)
        // Uses the current state rather than NONE, so a refresh during editing keeps the fields
        // editable.
        setStateView(state)
        // Seeds the picker with the stored birthday so the dialog opens on it; with no birthday
        // the picker keeps its previous date.
        client?.dateOfBirth?.let { datePicker.setDate(it) }
    }

    override fun getToolbar(): FSToolbar = toolbarView

    override fun hideProgress() {
        // Stops the swipe indicator if the refresh came from a swipe, and hides the full-screen
        // progress in either case.
        if (refreshView.isRefreshing) {
            refreshView.isRefreshing = false
        }
        progressView.hide()
    }

    /**
     * Only the name is read from its view; birthday and gender are already held in pendingBirthday
     * and pendingGender.
     */
    override fun saveDraft() {
        savedName = nameInput?.getTextValue()?.toString()
        savedBirthday = pendingBirthday
        savedGender = pendingGender
    }

    override fun setOnDataDelete(onDataDelete: () -> Unit) {
        this.onDataDelete = onDataDelete
    }

    override fun setOnSave(onSave: (String?, String?, Gender?) -> Unit) {
        this.onSave = onSave
    }

    /**
     * Restores the draft taken by saveDraft; when no gender was saved it returns early, leaving
     * the gender field and pendingGender untouched.
     */
    override fun restoreDraft() {
        nameInput?.setValue(savedName)
        birthdayInput?.setValue(datePicker.formatServerDate(savedBirthday))
        pendingBirthday = savedBirthday
        val gender = savedGender ?: return
        genderInput?.setValue(ResourceStrings.getString(gender.hintRes))
        pendingGender = gender
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        buttonView.text = ResourceStrings.getString(R.string.general_logout)
        buttonView.setOnClickListener { onLogoutClick(it) }
        refreshView.setColorSchemeColors(ContextUtils.getAccentColor(context))
        setupToolbar()
    }

    override fun showProgress() {
        // The full-screen progress is skipped while a swipe refresh already shows its own
        // indicator.
        if (!refreshView.isRefreshing) progressView.show()
    }

    private fun onLogoutClick(view: View?) {
        DialogUtils.showResDialog(context, R.string.sure_want_to_log_out) {
            positiveButton(R.string.general_yes) { onLogout?.invoke() }
            positiveButton(R.string.general_no) {}
        }
    }

    /**
     * Clears all previous sections first; with a null client the screen stays empty and every
     * FormField reference keeps its old value.
     */
    private fun bindClient(client: Client?) {
        fieldsView.removeAllViews()
        if (client == null) return
        val cardBuilder = TitleListView(context)
        val items = buildItems(client)
        cardBuilder.clickListener = { key: TextDataModelName ->
            when (key) {
                TextDataModelName.CLIENT_ADDRESSES -> onAddressesClick()
                TextDataModelName.CLIENT_BALANCE_BONUSES -> onBalanceClick()
                TextDataModelName.CLIENT_REFERRAL_CODE -> showReferralDialog()
                TextDataModelName.CLIENT_CARD -> openCard()
                else -> {}
            }
        }
        cardBuilder.spinnerItemsCreator = { key ->
            when (key) {
                // Item order matches Gender.values(), which the listener relies on to map a
                // position back to a Gender.
                TextDataModelName.CLIENT_GENDER -> genders.map {
                    ResourceStrings.getString(it.hintRes)
                }
                else -> null
            }
        }
        cardBuilder.spinnerListenerCreator = { key ->
            when (key) {
                TextDataModelName.CLIENT_GENDER -> object : SpinnerListener {
                    override fun onSelected(position: Int) {
                        // The spinner position indexes genders, so the spinner items must be built
                        // from the same array in the same order.
                        pendingGender = genders[position]
                    }
                }
                else -> null
            }
        }
        cardBuilder.updateTitle(null, items, fieldsView)
        fieldsView.addView(cardBuilder)

        // These lookups run after updateTitle has created the input views; a field absent from
        // items, such as gender when the client has none, yields null and its state calls are
        // skipped.
        nameInput = cardBuilder.findInputView(TextDataModelName.CLIENT_NAME)
        birthdayInput = cardBuilder.findInputView(TextDataModelName.CLIENT_BIRTHDAY)
        genderInput = cardBuilder.findInputView(TextDataModelName.CLIENT_GENDER)
        bonusesInput = cardBuilder.findInputView(TextDataModelName.CLIENT_BALANCE_BONUSES)
        referralInput = cardBuilder.findInputView(TextDataModelName.CLIENT_REFERRAL_CODE)
        addressesInput = cardBuilder.findInputView(TextDataModelName.CLIENT_ADDRESSES)
        cardInput = cardBuilder.findInputView(TextDataModelName.CLIENT_CARD)
        // Saved and pending values start equal, so the change check on save sees no edit until the
        // user changes something.
        savedName = client.name
        savedBirthday = client.dateOfBirth
        pendingBirthday = client.dateOfBirth
        savedGender = client.gender
        pendingGender = client.gender
        addDataSection()
    }

    private fun addDataSection() {
        val cardBuilder = LayoutInflater.from(context).inflate(
            R.layout.custom_title_list, fieldsView, false
        )
        cardBuilder.findViewById<BaseTextView>(R.id.title_list_text).text =
            ResourceStrings.getString(R.string.about_app_date)
        val container = cardBuilder.findViewById<ViewGroup>(R.id.title_list_items)
        addListItem(
            R.drawable.ic_download,
            ResourceStrings.getString(R.string.download_date),
            container, true
        ) {
            showEmailDialog()
        }
        addListItem(
            R.drawable.ic_delete_basket,
            ResourceStrings.getString(R.string.delete_all_data),
            container, false
        ) {
            showDeleteDataDialog()
        }
        fieldsView.addView(cardBuilder)
    }

    private fun addListItem(
        icon: Int,
        title: String,
        container: ViewGroup,
        divider: Boolean,
        value: String? = null,
        clickListener: ((View) -> Unit)? = null,
    ) {
        val contentView = LayoutInflater.from(context).inflate(
            R.layout.custom_title_list_item, container, false
        )
        contentView.findViewById<IconImageView>(R.id.title_list_item_icon).setImageResource(icon)
        val inputView = contentView.findViewById<TextInputView>(R.id.title_list_item_text)
        inputView.applyInputType(InputViewType.CLICK_NEW)
        if (clickListener != null) {
            inputView.setClickEnabled(true)
            inputView.setClickListener { clickListener.invoke(it) }
        } else {
            inputView.setClickEnabled(false)
        }
        inputView.setTitleHint(title)
        if (!value.isNullOrEmpty()) inputView.setValue(value)
        inputView.reset(animate = false)
        contentView.findViewById<View>(R.id.title_list_item_divider)
            .setVisible(divider)
        container.addView(contentView)
    }

    private fun openCard() {
        when {
            !client?.qrCode.isNullOrEmpty() ->
                ResourceStrings.getRouter().navigateTo(AppScreens.cardScreen(
                    client?.qrCode,
                    ClientCardType.QR_CODE
                ), false)
            !client?.barCode.isNullOrEmpty() ->
                ResourceStrings.getRouter().navigateTo(AppScreens.cardScreen(
                    client?.barCode,
                    ClientCardType.BAR_CODE
                ), false)
        }
    }

    private fun buildItems(client: Client): List<FieldModel> {
        val bonusesEnable = SettingsPref.isBonusesEnable()
        val referralEnable = SettingsPref.isReferralEnable()
        return mutableListOf<FieldModel>().apply {
            add(FieldModel(
                nameRequest = TextDataModelName.CLIENT_USER_ID,
                itemTitle = ResourceStrings.getString(TextDataModelName.CLIENT_USER_ID.hintResId),
                text = client.userId
            ))
            val format = PhoneFormatUtils.getPhoneFormatById(id = client.phone?.formatId)
            add(FieldModel(
                nameRequest = TextDataModelName.CLIENT_PHONE,
                itemTitle = ResourceStrings.getString(TextDataModelName.CLIENT_PHONE.hintResId),
                text = PhoneFormatter.format(client.phone?.number, format) ?: ""
            ).apply {
                phoneFormatId = client.phone?.formatId
            })
            add(FieldModel(
                nameRequest = TextDataModelName.CLIENT_NAME,
                itemTitle = ResourceStrings.getString(TextDataModelName.CLIENT_NAME.hintResId),
                text = client.name
            ))
            add(FieldModel(
                nameRequest = TextDataModelName.CLIENT_BIRTHDAY,
                itemTitle = ResourceStrings.getString(TextDataModelName.CLIENT_BIRTHDAY.hintResId),
                text = datePicker.formatServerDate(client.dateOfBirth)
            ))
            // The gender row is added only when the client already has a gender, so a client
            // without one cannot pick it here.
            client.gender?.let { gender ->
                add(FieldModel(
                    nameRequest = TextDataModelName.CLIENT_GENDER,
                    itemTitle = ResourceStrings.getString(TextDataModelName.CLIENT_GENDER.hintResId),
                    text = ResourceStrings.getString(gender.hintRes),
                    inputType = InputViewType.SPINNER
                ))
            }
            // Created early but added after the bonus rows, so addresses always follow bonuses and
            // the referral code.
            val addresses = FieldModel(
                nameRequest = TextDataModelName.CLIENT_ADDRESSES,
                itemTitle = ResourceStrings.getString(TextDataModelName.CLIENT_ADDRESSES.hintResId),
                text = null,
                inputType = InputViewType.CLICK_NEW
            )
            if (bonusesEnable) {
                val showReports = SettingsPref.showReports()
                add(FieldModel(
                    nameRequest = TextDataModelName.CLIENT_BALANCE_BONUSES,
                    itemTitle = ResourceStrings.getString(TextDataModelName.CLIENT_BALANCE_BONUSES.hintResId),
                    text = client.balance?.formatSum(),
                    inputType = if (showReports) InputViewType.CLICK else InputViewType.TEXT
                ))
            }
            // The referral row requires bonuses to be enabled as well as referrals.
            if (bonusesEnable && referralEnable) {
                add(FieldModel(
                    nameRequest = TextDataModelName.CLIENT_REFERRAL_CODE,
                    itemTitle = ResourceStrings.getString(TextDataModelName.CLIENT_REFERRAL_CODE.hintResId),
                    text = PromoCodeFormatter.format(client.promoCode),
                    inputType = InputViewType.CLICK
                ))
            }
            add(addresses)
            // The card row appears if either code is present; openCard prefers the QR code when
            // both exist.
            if (!client.qrCode.isNullOrEmpty() || !client.barCode.isNullOrEmpty()) {
                add(FieldModel(
                    nameRequest = TextDataModelName.CLIENT_CARD,
                    itemTitle = ResourceStrings.getString(TextDataModelName.CLIENT_CARD.hintResId),
                    text = null,
                    inputType = InputViewType.CLICK_NEW
                ))
            }
        }
    }

    private fun showReferralDialog() {
        client ?: return
        // The referral dialog opens only outside edit mode, like the address and bonus screens.
        if (state != ViewState.NONE) return
        // Missing settings count as zero, and the percent sentence is appended only for a positive
        // percent.
        val inviterCost =
            SettingsPref.getBonusesSettings()?.ruleSettings?.accrual?.referral?.inviter ?: 0.0
        val invitedCost =
            SettingsPref.getBonusesSettings()?.ruleSettings?.accrual?.referral?.invited ?: 0.0
        val paymentPercent =
            SettingsPref.getBonusesSettings()?.ruleSettings?.accrual?.referral?.percent ?: 0.0
        var msg = String.format(
            ResourceStrings.getString(R.string.bonus_refferal_code_description),
            inviterCost.formatSum(), invitedCost.formatSum()
        )
        if (paymentPercent > 0) msg += " " + String.format(
            ResourceStrings.getString(R.string.bonus_refferal_code_description_percent),
            paymentPercent.formatPercent(), "%"
        )
        DialogUtils.showDialog(context, msg) {
            positiveButton(R.string.general_copy_code) {
                val title = String.format(
                    ResourceStrings.getString(R.string.general_copy_code_title),
                    ResourceStrings.getString(R.string.app_name)
                )
                ContextUtils.copyToClipboard(context, title, client?.promoCode)
            }
            negativeButton {}
        }
    }

    private fun setupToolbar() {
        toolbarAction = SearchToolbarItem().also { toolbarView.addItem(it) }
        toolbarAction?.setOnClick setAction@{
            // The toolbar action both saves and toggles: in EDIT it validates and saves only when
            // a field differs from its saved value, then falls through to switch back to NONE; in
            // NONE it only switches to EDIT.
            when (state) {
                ViewState.EDIT -> {
                    val name = nameInput?.getTextValue()
                    val birthday = pendingBirthday
                    val gender = pendingGender
                    when {
                        // A null or empty name shows an alert and returns before hideKeyboard and
                        // setState, so the screen stays in EDIT with the user's other edits
                        // intact.
                        name.isNullOrEmpty() -> {
                            DialogUtils.showResDialog(
                                context, R.string.auth_error_empty_name
                            ) { negativeButton {} }
                            // An empty name keeps the edit mode open
                            return@setAction
                        }
                        // Compares against the values captured by bindClient or saveDraft, so
                        // tapping done with nothing changed never calls onSave.
                        name != savedName || birthday != savedBirthday ||
                            gender != savedGender -> onSave?.invoke(name.toString(), birthday, gender)
                    }
                }
                else -> {}
            }
            hideKeyboard()
            // The toggle reads state after the EDIT branch ran, so a successful save always lands
            // in NONE and a tap in NONE always lands in EDIT.
            setState(if (state == ViewState.NONE) ViewState.EDIT else ViewState.NONE)
        }
        // Applies the NONE layout once at setup; the field views may not exist yet, and setClient
        // reapplies the state when they do.
        setState(ViewState.NONE)
    }

    private fun setStateView(state: ViewState) {
        when (state) {
            ViewState.NONE -> {
                toolbarAction?.setIcon(R.drawable.ic_pencil)
                nameInput?.setInputViewType(InputViewType.TEXT)
                nameInput?.applyEnabled(false)
                birthdayInput?.setInputViewType(InputViewType.TEXT)
                birthdayInput?.setClickListener(null)
                genderInput?.applyEnabled(false)
                bonusesInput?.applyEnabled(SettingsPref.showReports())
                referralInput?.applyEnabled(true)
                addressesInput?.applyEnabled(true)
                cardInput?.applyEnabled(true)
                buttonView.setVisible(true)
            }
            ViewState.EDIT -> {
                toolbarAction?.setIcon(R.drawable.ic_done)
                nameInput?.setInputViewType(InputViewType.EDIT)
                nameInput?.applyEnabled(true)
                birthdayInput?.setInputViewType(InputViewType.CLICK)
                birthdayInput?.setClickListener { onBirthdayClick(it) }
                genderInput?.applyEnabled(true)
                bonusesInput?.applyEnabled(false)
                referralInput?.applyEnabled(false)
                addressesInput?.applyEnabled(false)
                cardInput?.applyEnabled(false)
                buttonView.setVisible(false)
            }
        }
    }

    private fun onBirthdayClick(v: View?) {
        birthdayDialog.show()
    }

    /**
     * Keeps the raw picker date for saving and shows its formatted form in the field.
     */
    private fun onBirthdayPicked() {
        pendingBirthday = datePicker.getDate()
        birthdayInput?.setValue(datePicker.formatServerDate(pendingBirthday))
    }

    /**
     * Matches by identity of the enum constant, returning the first view whose key has that model
     * name.
     */
    private fun TitleListView.findInputView(model: TextDataModelName): FormField? =
        inputViews.entries.find { it.key.modelName === model }?.value

    private fun onAddressesClick() {
        if (state == ViewState.NONE) ResourceStrings.getRouter().navigateTo(AppScreens.addressesScreen(), false)
    }

    private fun onBalanceClick() {
        if (state == ViewState.NONE) ResourceStrings.getRouter().navigateTo(AppScreens.bonusesScreen(), false)
    }

    private fun showDeleteDataDialog() {
        DialogUtils.showDialog(context, ResourceStrings.getString(R.string.delete_data_description)) {
            positiveTextButton(ResourceStrings.getString(R.string.feedback_delete_image)) {
                onDataDelete?.invoke()
            }
            negativeButton {}
        }
    }

    private fun showEmailDialog() {
        val input = BaseEditText(context)
        input.applyTextStyle(R.style.ValueTextStyle)
        input.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        // Focus the field once the dialog animation has finished
        postDelayed({
            input.requestFocus()
            input.showKeyboard()
        }, context.resources.getInteger(R.integer.dialog_anim_duration).toLong())
        DialogUtils.showInputDialog(
            context,
            ResourceStrings.getString(R.string.email_for_receive),
            editText = input
        ) {
            positiveTextButton(ResourceStrings.getString(R.string.general_download)) {
                // The typed text is passed without any format check.
                onDataRequest?.invoke(input.text.toString())
            }
            negativeButton {}
        }
    }

    private fun setState(state: ViewState) {
        this.state = state
        setStateView(state)
    }
}
