/*
 * Builds the order form when the view is created: the pickup or delivery switcher, one
 * TitleListView per field group placed in cart_form and kept in forms, the time row and the total.
 * forms and time are the state the steps share: setTime writes its text into every form, and send
 * reads the fields of all forms and the chosen time. chooseDate, then chooseTime, pick a pre-order
 * moment no sooner than now plus the settings' least minutes. send checks the fields, asks whether
 * the shop works now, saves the typed values into the user and runs CreateOrderCommand; on success
 * the basket is emptied and the next screen opens.
 */
package t2

import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.personal.PersonalInfoModel
import com.norneno.data.dto.settings.isEnable
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.domain.App
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.CreateOrderCommand
import com.norneno.domain.googlepay.GooglePayManager
import com.norneno.domain.managers.PickupDeliveryManager
import com.norneno.domain.managers.SumManager
import com.norneno.domain.managers.TextDataManager
import com.norneno.domain.managers.TextDataModelMapper
import com.norneno.domain.managers.TimeManager
import com.norneno.domain.managers.WorkManager
import com.norneno.domain.utility.NorneNoDateFormat
import com.norneno.domain.utility.PhoneFormatUtils
import com.norneno.presentation.base.view.PickupDeliverySwitcherView
import com.norneno.presentation.base.view.costView.CostTextView
import com.norneno.presentation.base.view.titlelist.TitleListView
import com.norneno.presentation.base.view.wheelPicker.CustomDateTimePicker
import com.norneno.presentation.feature.main.activity.MainActivity
import fields.FieldKey
import form.FormField
import input.InputViewType
import input.SpinnerListener
import p1.ResourceStrings
import p1.createAlertDialog
import p1.showDialog
import v1.addAction
import v1.addButton
import v1.addCancelButton
import widgetrefresh.WidgetRefreshIntent
import x1.AppScreens
import java.util.Calendar
import java.util.Locale

/**
 * The order form, opened from the basket: the regional settings' fields of the sender, the address
 * (for delivery) and the order as form rows, the order's time when pre-orders are on, the payment
 * types the settings offer; delivery or pickup as chosen. Placing the order sends the basket to the
 * server, which keeps it for the client; then the basket is emptied.
 */
class CartFragment : Fragment(R.layout.fragment_cart) {

    private val mainActivity get() = requireActivity() as MainActivity
    private val basket get() = mainActivity.basket
    private val textDataManager = TextDataManager()
    private val forms = mutableListOf<TitleListView>()
    /** A pre-order's time; null: as soon as possible. */
    private var time: Calendar? = null
    /**
     * Read anew on each use, so clicks and setTime use the name of the mode chosen now.
     */
    private val timeName get() = if (LocationPref.isPickup()) TextDataModelName.PRE_ORDER_PREPARE_FOR else TextDataModelName.PRE_ORDER_DELIVER_TO
    /** The payment types the settings offer; Google Pay where the device has it. */
    private val paymentTypes get() = SettingsPref.getRegionalSettings()?.paymentTypes.orEmpty()
        .filter { it != GOOGLE_PAY || GooglePayManager.isGooglePayEnabled }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<PickupDeliverySwitcherView>(R.id.cart_switcher).apply {
            openListener = { target, _ -> ResourceStrings.getRouter().navigateTo(AppScreens.location(target), false) }
            initialize()
        }
        // The fragment can outlive its view; a new view builds its forms again, and the old ones
        // must not get setTime's text or be checked by send.
        forms.clear()
        listOfNotNull(PersonalFields.SENDER, PersonalFields.ADDRESS.takeIf { LocationPref.isDelivery() }, PersonalFields.BASKET)
            .forEach(::addForm)
        // Called only once the forms exist, so the time row starts as "now", or empty when a
        // pre-order is required.
        setTime(null)
        view.findViewById<CostTextView>(R.id.cart_total).setStringPattern(getString(R.string.order_total))
        view.findViewById<View>(R.id.cart_send).setOnClickListener { send() }
        onCartUpdated()
    }

    /** The total of the basket as it now stands. */
    fun onCartUpdated() {
        view?.findViewById<CostTextView>(R.id.cart_total)?.setCost(SumManager.getTotalPrice(basket, basket.getBonusesToPay()))
    }

    /** The settings' fields of [group] as form rows (the order's with its time), filled as last typed. */
    private fun addForm(group: PersonalFields) {
        // Fields the mapper cannot map are dropped; the time row goes only into the basket group,
        // and only when pre-orders are on.
        val items = SettingsPref.getRegionalSettings()?.fields?.get(group).orEmpty().mapNotNull { TextDataModelMapper.map(it, group) } +
            listOfNotNull(timeField().takeIf { group == PersonalFields.BASKET && WorkManager.preOrderSettings.isEnable })
        // A group with no rows adds no form.
        if (items.isEmpty()) return
        val container = requireView().findViewById<ViewGroup>(R.id.cart_form)
        val form = TitleListView(requireContext())
        // Every spinner lists the payment names and its selection listener does nothing; send
        // reads the chosen name from the field's text and matches it back to a type.
        form.spinnerItemsCreator = { paymentTypes.map(::paymentName) }
        form.spinnerListenerCreator = { object : SpinnerListener { override fun onSelected(position: Int) = Unit } }
        // Only the time row answers a click.
        form.clickListener = { if (it == timeName) chooseDate() }
        container.addView(form)
        form.updateTitle(ResourceStrings.getString(group.getDescription()), items, container)
        // the phone rows type through the mask of the format that send() checks them against
        form.views.forEach { (key, row) ->
            when (key.modelName) {
                TextDataModelName.SENDER_PHONE_NUMBER -> row.setPhoneFormat(textDataManager.getActualSenderPhoneFormat(UserPref.user))
                TextDataModelName.RECIPIENT_PHONE_NUMBER -> row.setPhoneFormat(textDataManager.getActualRecipientPhoneFormat(UserPref.user))
                else -> Unit
            }
        }
        // The rows are filled with the saved user's last values after the phone formats are set.
        textDataManager.setDataInEditText(form.inputViews, UserPref.user)
        textDataManager.setDataInCheckbox(form.inputViews)
        forms += form
    }

    /**
     * A click-only row, required when a pre-order is required, starting with an empty value.
     */
    private fun timeField() = PersonalInfoModel(timeName, PersonalFields.BASKET, WorkManager.isPreOrderRequired, 0,
        ResourceStrings.getString(timeName.hintResId), "", InputViewType.CLICK, null)

    /** A pre-order's day, or as soon as possible where the shop allows it. */
    private fun chooseDate() {
        // at the day of the earliest time, which the time picker proposes
        val earliest = TimeManager.now().apply { add(Calendar.MINUTE, PickupDeliveryManager.minimumTimeGlobal()) }
        // The picker opens on the earliest time's day and allows two years ahead; with 30 least
        // minutes at 23:50 it opens on the next day. "%tF" writes yyyy-MM-dd, and Locale.US keeps
        // its digits Latin.
        val picker = CustomDateTimePicker(requireContext()).apply {
            maxYear = earliest[Calendar.YEAR] + 2
            setDate(String.format(Locale.US, "%tF", earliest))
        }
        requireContext().createAlertDialog(view = picker, title = ResourceStrings.getString(timeName.hintResId)) {
            addButton(R.string.general_good) { chooseTime(picker.getDate()) }
            // "Now" is offered only when a pre-order is not required; it clears the time.
            if (!WorkManager.isPreOrderRequired) addButton(R.string.order_time_now) { setTime(null) }
            addCancelButton()
        }.show()
    }

    /** The pre-order's time on [date] ("yyyy-MM-dd"): not sooner than the settings' least time. */
    private fun chooseTime(date: String) {
        val minutes = PickupDeliveryManager.minimumTimeGlobal()
        // The earliest time is rounded down to the minute and fixed when the dialog opens; the
        // dialog starts at its hour and minute, in 24 hours.
        val earliest = TimeManager.now().apply { add(Calendar.MINUTE, minutes); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        TimePickerDialog(requireContext(), { _, hour, minute ->
            val (year, month, day) = date.split('-').map(String::toInt)
            // Calendar months count from 0, so month 3 of the date string becomes index 2.
            val chosen = TimeManager.now().apply { set(year, month - 1, day, hour, minute, 0); set(Calendar.MILLISECOND, 0) }
            // A time sooner than the earliest is refused with a message naming the least minutes,
            // and the time kept so far stays.
            if (chosen.before(earliest)) requireContext().showDialog(getString(R.string.order_time_too_early, minutes)) { addAction {} }
            else setTime(chosen)
        }, earliest[Calendar.HOUR_OF_DAY], earliest[Calendar.MINUTE], true).show()
    }

    private fun setTime(time: Calendar?) {
        this.time = time
        val text = when {
            // Formatted with the location's date-time pattern.
            time != null -> NorneNoDateFormat(LocationPref.getDateTimeFormat()).format(time.time)
            WorkManager.isPreOrderRequired -> ""
            else -> getString(R.string.order_time_now)
        }
        // Every form gets the text under the time row's name.
        forms.forEach { it.setValue(timeName, text) }
    }

    /** Checks the fields (the first refused one marked), then whether the shop takes orders, then sends. */
    private fun send() {
        // All forms' inputs in one map; associate keeps the last one when two keys are equal.
        val fields = forms.flatMap { it.inputViews.entries }.associate { it.key to it.value }
        val user = UserPref.user
        // The patterns the phone fields are checked against, from the same formats the phone rows
        // type through.
        val senderPhone = PhoneFormatUtils.getPhoneRegularById(true, textDataManager.getActualSenderPhoneFormat(user))
        val recipientPhone = PhoneFormatUtils.getPhoneRegularById(true, textDataManager.getActualRecipientPhoneFormat(user))
        fun check(fields: Map<FieldKey, FormField>) = textDataManager.checkOrderInputDataFields(fields, senderPhone, recipientPhone)
        val error = check(fields)
        if (error != null) {
            // To mark a field, each one is checked alone, and the first refused alone gets the
            // error.
            val refused = fields.entries.first { check(mapOf(it.toPair())) != null }.key
            // The form that holds the refused field supplies the view to mark.
            forms.firstNotNullOf { it.views[refused] }.inputView().editView.error = error
            requireContext().showDialog(error) { addAction {} }
            return
        }
        // When the shop does not take orders now, nothing is sent.
        if (!WorkManager.checkWork(requireContext())) return
        // The values are saved before sending, so the form is filled with them next time even if
        // the order fails.
        UserPref.user = textDataManager.saveDataInUser(user, fields)
        // The payment field holds the shown name, not the type code.
        val payment = fields.entries.firstOrNull { it.key.modelName == TextDataModelName.PAYMENT_TYPE }?.value?.textValue
        // Disabled until the answer, so one tap sends one order; an error turns it on again.
        val sendButton = requireView().findViewById<View>(R.id.cart_send).apply { isEnabled = false }
        val callback = ErrorLoadCallback<Order>()
        callback.setOnSuccess { order ->
            basket.clear(afterSendOffer = true)
            WidgetRefreshIntent.updateAll(App.instance)
            // The activity may be gone when the answer comes; the basket and widgets are updated
            // anyway, through App.instance.
            val activity = activity as? MainActivity ?: return@setOnSuccess
            activity.reloadClientData()
            // A client with a session goes to the order history, others to the menu.
            activity.showMenuType(if (UserPref.isUserRegistered()) MenuTypeItem.ORDER_HISTORY else MenuTypeItem.MENU)
            activity.showDialog(ResourceStrings.getString(R.string.order_placed).format(order.number)) { addAction {} }
        }
        callback.setOnError { sendButton.isEnabled = true }
        // The values go keyed by the name of each field's model name.
        val values = fields.entries.associate { it.key.modelName.name to it.value.textValue }
        // The shown payment name is matched back to its type through paymentName, null when none
        // matches; the time goes in milliseconds, null meaning as soon as possible.
        mainActivity.controller().execute(
            CreateOrderCommand(basket, values, paymentTypes.firstOrNull { paymentName(it) == payment }, time?.timeInMillis), callback
        )
    }

    /**
     * A code without a name of its own is shown as it is, so it still matches back in send.
     */
    private fun paymentName(type: String) = when (type) {
        "cash" -> getString(R.string.history_payment_cash)
        "card" -> getString(R.string.history_payment_card)
        "online" -> getString(R.string.history_payment_online)
        GOOGLE_PAY -> getString(R.string.payment_google_pay)
        else -> type
    }

    private companion object {
        /**
         * The Google Pay type code, left out of paymentTypes where the device lacks Google Pay.
         */
        const val GOOGLE_PAY = "google_pay"
    }
}
