/*
 * Configures and validates the text fields of data-entry forms: for each field key it picks an
 * autofill hint, a keyboard input type and an icon drawable, and it checks and moves the entered
 * values. The lookups first try the key's textDataType and fall back to its modelName; getIcon
 * uses only the model name. The validation methods walk a map of keys to FormField views and
 * return the first error message string, or null when every field passes, so the map's iteration
 * order decides which error is shown. The other methods copy values between those fields and a
 * User, filling sender name and phone from the stored UserPref client when the User has none. They
 * also choose which phone format id applies to the sender or recipient.
 */
package com.norneno.domain.managers

import android.os.Build
import android.text.InputType
import android.util.Patterns
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.TextData
import com.norneno.data.dto.TextDataType
import com.norneno.data.dto.User
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import java.util.Locale
import java.util.regex.Pattern
import fields.FieldKey
import p1.ActivityFieldHelper
import p1.ResourceStrings
import form.FormField

class TextDataManager {
    /**
     * Returns an autofill hint, or null when the field gets none. Below API 26 (Android 8.0),
     * where autofill hints do not exist, it always returns null. The textDataType wins over the
     * model name: a key typed PHONE gets "phone" whatever its modelName. The strings are the
     * values of the View.AUTOFILL_HINT_EMAIL_ADDRESS, _PHONE and _NAME constants.
     */
    fun getAutoFillType(model: FieldKey): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null
        }

        return when (model.textDataType()) {
            TextDataType.EMAIL -> {
                "emailAddress"
            }
            TextDataType.PHONE -> {
                "phone"
            }
            else -> {
                when (model.modelName) {
                    TextDataModelName.EMAIL -> "emailAddress"
                    TextDataModelName.SENDER_PHONE_NUMBER,
                    TextDataModelName.RECIPIENT_PHONE_NUMBER -> "phone"
                    TextDataModelName.SENDER_NAME,
                    TextDataModelName.RECIPIENT_NAME -> "name"
                    else -> null
                }
            }
        }
    }

    /**
     * Builds an InputType bit mask by OR-ing a class with variation and flag bits. For example,
     * COMMENT yields TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE | TYPE_TEXT_FLAG_CAP_SENTENCES, a
     * multi-line text keyboard that capitalises sentences. Known data types are decided before the
     * model name is consulted, and plain TYPE_CLASS_TEXT is the final fallback.
     */
    fun getInputType(model: FieldKey): Int {
        return when (model.textDataType()) {
            TextDataType.EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            TextDataType.PHONE -> InputType.TYPE_CLASS_PHONE
            TextDataType.STRING -> InputType.TYPE_CLASS_TEXT
            TextDataType.INTEGER -> InputType.TYPE_CLASS_NUMBER
            else -> when (model.modelName) {
                TextDataModelName.CANDIDATE_EMAIL,
                TextDataModelName.EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                TextDataModelName.SENDER_PHONE_NUMBER,
                TextDataModelName.CANDIDATE_PHONE,
                TextDataModelName.CLIENT_PHONE,
                TextDataModelName.RECIPIENT_PHONE_NUMBER -> InputType.TYPE_CLASS_PHONE
                TextDataModelName.ENTRANCE_NUMBER,
                TextDataModelName.FLOOR,
                TextDataModelName.APARTMENT,
                TextDataModelName.CHANGE,
                TextDataModelName.PERSONS,
                TextDataModelName.ZIP_CODE,
                TextDataModelName.DEVELOPER_SETTINGS_ID_CHAIN,
                TextDataModelName.CLIENT_BIRTHDAY -> InputType.TYPE_CLASS_NUMBER
                TextDataModelName.LINE_1,
                TextDataModelName.LINE_2,
                TextDataModelName.STREET,
                TextDataModelName.SENDER_NAME,
                TextDataModelName.CANDIDATE_NAME,
                TextDataModelName.RECIPIENT_NAME -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                TextDataModelName.GREETING_CARD,
                TextDataModelName.CANDIDATE_MESSAGE,
                TextDataModelName.COMMENT -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                else -> InputType.TYPE_CLASS_TEXT
            }
        }
    }

    /**
     * Any model name not listed keeps the default ic_mappin, because the else branch leaves the
     * variable unchanged.
     */
    fun getIcon(textData: TextDataModelName): Int {
        var icon = R.drawable.ic_mappin
        when (textData) {
            //Sender/Recipient data model
            TextDataModelName.SENDER_NAME,
            TextDataModelName.CANDIDATE_NAME,
            TextDataModelName.RECIPIENT_NAME,
            TextDataModelName.CLIENT_NAME,
            TextDataModelName.ADDRESS_NAME -> icon = R.drawable.ic_name
            TextDataModelName.SENDER_PHONE_NUMBER,
            TextDataModelName.CANDIDATE_PHONE,
            TextDataModelName.CLIENT_PHONE,
            TextDataModelName.RECIPIENT_PHONE_NUMBER,
            TextDataModelName.NOT_CALL_BACK -> icon = R.drawable.ic_telephone
            TextDataModelName.CANDIDATE_EMAIL,
            TextDataModelName.EMAIL -> icon = R.drawable.ic_email

            TextDataModelName.FLOOR -> icon = R.drawable.ic_floor
            TextDataModelName.COUNTRY,
            TextDataModelName.DEVELOPER_SETTINGS_ID_COUNTRY -> icon = R.drawable.ic_country
            TextDataModelName.APARTMENT -> icon = R.drawable.ic_apartment
            TextDataModelName.CHANGE -> icon = R.drawable.ic_change
            TextDataModelName.CITY -> icon = R.drawable.ic_city
            TextDataModelName.GREETING_CARD -> icon = R.drawable.ic_postcard
            TextDataModelName.DISCOUNT,
            TextDataModelName.CLIENT_CARD -> icon = R.drawable.ic_credit_card
            TextDataModelName.DEVELOPER_SETTINGS_ID_CHAIN,
            TextDataModelName.ENTRANCE_CODE -> icon = R.drawable.ic_code
            TextDataModelName.PERSONS,
            TextDataModelName.VACANCY_COUNT -> icon = R.drawable.ic_person
            TextDataModelName.CANDIDATE_MESSAGE,
            TextDataModelName.COMMENT -> icon = R.drawable.ic_comment
            TextDataModelName.CLIENT_BIRTHDAY,
            TextDataModelName.PRE_ORDER_PREPARE_FOR,
            TextDataModelName.CANDIDATE_BIRTHDAY,
            TextDataModelName.PRE_ORDER_DELIVER_TO,
            TextDataModelName.ORDER_TIME -> icon = R.drawable.ic_calendar
            TextDataModelName.CLIENT_GENDER,
            TextDataModelName.CANDIDATE_GENDER -> icon = R.drawable.ic_heterosexual_symbols
            TextDataModelName.CLIENT_REFERRAL_CODE -> icon = R.drawable.ic_handshake
            TextDataModelName.CLIENT_CAPTCHA,
            TextDataModelName.VACANCY_NAME,
            TextDataModelName.DEVELOPER_TEST_SERVER -> icon = R.drawable.ic_vacancy_title
            /** Adresses */
            TextDataModelName.SELECT_ADDRESS,
            TextDataModelName.CLIENT_ADDRESSES -> icon = R.drawable.ic_house
            TextDataModelName.ADDRESS_DISTRICT,
            TextDataModelName.SELECT_LOCATION,
            TextDataModelName.PICKUP -> icon = R.drawable.ic_map
            TextDataModelName.PAYMENT_TYPE,
            TextDataModelName.ORDER_TOTAL -> icon = R.drawable.ic_wallet
            TextDataModelName.CONTACTLESS_SERVICE -> icon = R.drawable.ic_contactless_service
            TextDataModelName.CUTLERY -> icon = R.drawable.ic_cutlery
            TextDataModelName.DELIVERY_FASTER -> icon = R.drawable.ic_deliver_faster
            TextDataModelName.ORDER_NUMBER -> icon = R.drawable.ic_number
            // Unlike the other branches, this icon is not fixed: it is resolved on each call from
            // the activity field currently stored in SettingsPref.
            TextDataModelName.ORDER_STATUS -> icon = ActivityFieldHelper.getActivityIcon(SettingsPref.getActivityField())
            TextDataModelName.ORDER_DISCOUNT,
            TextDataModelName.ORDER_DISCOUNT_PICKUP,
            TextDataModelName.ORDER_OFFERS,
            TextDataModelName.DEVELOPER_SETTINGS_OFFERS_MENU,
            TextDataModelName.DEVELOPER_SETTINGS_OFFERS_TITLES -> icon = R.drawable.ic_discount
            TextDataModelName.ORDER_DELIVERY_PRICE -> icon = R.drawable.ic_truck_filled
            TextDataModelName.ORDER_BONUSES_ACCRUAL,
            TextDataModelName.ORDER_BONUSES_WITHDRAW,
            TextDataModelName.CLIENT_BALANCE_BONUSES,
            TextDataModelName.VACANCY_SALARY -> icon = R.drawable.ic_bonuses
            TextDataModelName.ORDER_HISTORY_PAYMENT_TYPE -> icon = R.drawable.ic_payment_method
            TextDataModelName.ORDER_HISTORY_PAY_STATUS -> icon = R.drawable.ic_prepayment_vertical
            /** Settings */
            TextDataModelName.CLIENT_USER_ID -> icon = R.drawable.ic_identification
            TextDataModelName.SETTINGS_THEME -> icon = R.drawable.ic_theme
            /** Candidate data model */
            TextDataModelName.VACANCY_DESCRIPTION -> icon = R.drawable.ic_vacancy_description
            TextDataModelName.VACANCY_CAUSE -> icon = R.drawable.ic_vacancy_cause
            TextDataModelName.VACANCY_REQUIREMENTS -> icon = R.drawable.ic_vacancy_requirements
            TextDataModelName.VACANCY_DUTIES -> icon = R.drawable.ic_vacancy_duties
            TextDataModelName.VACANCY_CONDITIONS,
            TextDataModelName.DEVELOPER_SETTINGS_REGISTRATION_CODE -> icon = R.drawable.ic_vacancy_conditions
            TextDataModelName.CANDIDATE_EDUCATION -> icon = R.drawable.ic_vacancy_education
            /** Developer settings */
            TextDataModelName.DEVELOPER_SYSTEM_SETTINGS -> icon = R.drawable.ic_settings
            TextDataModelName.DEVELOPER_SETTINGS_APP_TYPE -> icon = R.drawable.ic_flower_coffee
            TextDataModelName.DEVELOPER_SETTINGS_THEME -> icon = R.drawable.ic_brush
            TextDataModelName.DEVELOPER_SETTINGS_TEMPLATE,
            TextDataModelName.DEVELOPER_SETTINGS_SIDE_MENU_BOLD_ICONS_TITLES,
            TextDataModelName.DEVELOPER_SETTINGS_BOTTOM_MENU_BOLD_ICONS_TITLES,
            TextDataModelName.DEVELOPER_SETTINGS_BOTTOM_MENU_SHOW_TITLES,
            TextDataModelName.DEVELOPER_SETTINGS_SIDE_MENU_COLOR_ICONS_TITLES,
            TextDataModelName.DEVELOPER_SETTINGS_SIDE_MENU_COLOR_BACKGROUND,
            TextDataModelName.DEVELOPER_SETTINGS_ACCENT_COLOR,
            TextDataModelName.DEVELOPER_SETTINGS_IMAGE_RATIO,
            TextDataModelName.DEVELOPER_SETTINGS_ITEMS_IN_TWO_COLUMNS,
            TextDataModelName.DEVELOPER_SETTINGS_HORIZONTAL_CATEGORIES -> icon = R.drawable.ic_template

            else -> {
            }
        }
        return icon
    }

    /** Checking if input value is valid (not empty) */
    private fun checkInputData(model: FieldKey, view: FormField, phoneRegular: String?): String? {
        // `&&` binds tighter than `||`, so a field is checked when it is required, or when it is
        // the recipient phone and already has text. An optional recipient phone is therefore
        // validated only once something has been typed.
        if (model.requiredModel() || TextDataModelName.RECIPIENT_PHONE_NUMBER === model.modelName && (view.textValue.isNotEmpty())) {
            val value = view.textValue
            // Whitespace-only input counts as empty. The checks run in order: blank, then email
            // format, then phone pattern, and the first failure is returned.
            if (value.trim().isEmpty()) {
                return getErrorMessage(model.modelName)
            }
            if (checkNotValidEmail(model, value)) {
                return ResourceStrings.getString(R.string.error_incorrect_email)
            }
            if (checkNotValidPhone(model.modelName, value, phoneRegular)) {
                return getErrorMessage(model.modelName)
            }
        }
        return null
    }

    /**
     * Only the EMAIL model name is matched against Android's Patterns.EMAIL_ADDRESS; every other
     * field passes this check.
     */
    private fun checkNotValidEmail(model: FieldKey, value: String) =
        TextDataModelName.EMAIL === model.modelName && !Patterns.EMAIL_ADDRESS.matcher(value).matches()

    /**
     * A null value always counts as invalid. Otherwise only sender, recipient and client phone
     * names are tested, and a null or empty regex skips the test and returns false. matches()
     * needs the whole value to fit the pattern: with the regex "\\d{3}", "123" passes but "1234"
     * fails. The pattern is compiled again on every call.
     */
    fun checkNotValidPhone(name: TextDataModelName?, value: String?, phoneRegular: String?): Boolean {
        return if (value == null) {
            true
        } else {

            (name === TextDataModelName.SENDER_PHONE_NUMBER ||
                    name === TextDataModelName.RECIPIENT_PHONE_NUMBER ||
                    name === TextDataModelName.CLIENT_PHONE) &&
                    !phoneRegular.isNullOrEmpty() &&
                    !Pattern.compile(phoneRegular).matcher(value).matches()
        }
    }

    /**
     * Blank phones and phones failing the pattern both land here, which is why the phone entries
     * use "incorrect" messages rather than "empty" ones. A name without its own entry falls back
     * to its hintResId, so the field's hint text is shown as the error.
     */
    private fun getErrorMessage(name: TextDataModelName) = ResourceStrings.getString(
        when (name) {
            TextDataModelName.SENDER_NAME -> R.string.error_empty_sender_name
            TextDataModelName.SENDER_PHONE_NUMBER -> R.string.error_incorrect_sender_phone
            TextDataModelName.EMAIL -> R.string.error_empty_sender_email
            TextDataModelName.RECIPIENT_NAME -> R.string.error_empty_recipient_name
            TextDataModelName.RECIPIENT_PHONE_NUMBER -> R.string.error_incorrect_recipient_phone

            TextDataModelName.GREETING_CARD -> R.string.error_empty_greeting_card
            TextDataModelName.STREET -> R.string.error_empty_street
            TextDataModelName.HOME -> R.string.error_empty_home
            TextDataModelName.HOUSING -> R.string.error_empty_housing
            TextDataModelName.ENTRANCE_NUMBER -> R.string.error_empty_entrance
            TextDataModelName.FLOOR -> R.string.error_empty_floor
            TextDataModelName.APARTMENT -> R.string.error_empty_apartment
            TextDataModelName.ENTRANCE_CODE -> R.string.error_empty_entrance_code
            TextDataModelName.COMMENT -> R.string.error_empty_comment
            TextDataModelName.DISCOUNT -> R.string.error_empty_discount
            TextDataModelName.PERSONS -> R.string.error_empty_persons
            TextDataModelName.CHANGE -> R.string.error_empty_change
            TextDataModelName.PAYMENT_TYPE -> R.string.error_empty_payment_type
            TextDataModelName.PRE_ORDER_PREPARE_FOR,
            TextDataModelName.PRE_ORDER_DELIVER_TO -> R.string.error_empty_delivery_to
            TextDataModelName.ZIP_CODE -> R.string.error_empty_zip_code

            TextDataModelName.CANDIDATE_NAME -> R.string.new_candidate_error_name
            TextDataModelName.CANDIDATE_PHONE -> R.string.new_candidate_error_phone
            TextDataModelName.CANDIDATE_BIRTHDAY -> R.string.auth_error_birthday
            TextDataModelName.CANDIDATE_GENDER -> R.string.auth_error_empty_gender
            TextDataModelName.CANDIDATE_EDUCATION -> R.string.new_candidate_error_education

            TextDataModelName.CLIENT_NAME -> R.string.auth_error_empty_name
            TextDataModelName.CLIENT_BIRTHDAY -> R.string.auth_error_birthday
            TextDataModelName.CLIENT_GENDER -> R.string.auth_error_empty_gender
            TextDataModelName.CLIENT_PHONE -> R.string.error_incorrect_phone
            TextDataModelName.CLIENT_CAPTCHA -> R.string.auth_error_captcha
            else -> name.hintResId
        }
    )


    /** Checking if input values are valid (not empty) */
    fun checkInputDataFields(currValues: Map<FieldKey, FormField>, phoneRegular: String?): String? {
        // Stops at the first failing field in the map's iteration order; later fields are not
        // checked.
        for ((key, field) in currValues) {
            val error = checkInputData(key, field, phoneRegular)
            if (error != null) {
                return error
            }
        }
        return null
    }

    /** Checking if input values are valid when creating order */
    fun checkOrderInputDataFields(currValues: Map<FieldKey, FormField>, senderPhoneRegular: String?, recipientPhoneRegular: String?): String? {
        for ((key, field) in currValues) {
            // The recipient phone is validated with the recipient regex and every other field with
            // the sender regex. The sender regex only has an effect on the sender and client phone
            // names, since checkNotValidPhone ignores all other names.
            val error = if (key.modelName === TextDataModelName.RECIPIENT_PHONE_NUMBER) {
                checkInputData(key, field, recipientPhoneRegular)
            } else {
                checkInputData(key, field, senderPhoneRegular)
            }
            if (error != null) {
                return error
            }
        }
        return null
    }

    fun saveDataInUser(originalUser: User?, currValues: Map<FieldKey, FormField>): User {
        // When originalUser is non-null it is the same instance that is modified and returned;
        // only a null input produces a fresh User. Values are stored untrimmed, exactly as typed.
        val user = originalUser ?: User()
        for ((key, field) in currValues) {
            user.setData(key.modelName, field.textValue)
        }
        return user
    }

    fun setDataInEditText(currValues: Map<FieldKey, FormField>, user: User) {
        for ((key, field) in currValues) {
            // The User's stored value wins. For sender name and sender phone, a null or empty
            // value falls back to the UserPref client's name or phone number. If the value is
            // still null, the field keeps whatever it already shows.
            var value: String? = user.getData(key.modelName)
            if (key.modelName === TextDataModelName.SENDER_NAME && value.isNullOrEmpty()) {
                value = UserPref.client?.name
            }
            if (key.modelName === TextDataModelName.SENDER_PHONE_NUMBER) {
                if (value.isNullOrEmpty()) {
                    value = UserPref.client?.phone?.number
                }
            }
            if (value != null) {
                field.setValue(value)
            }
        }
    }

    fun setDataInCheckbox(currValues: Map<FieldKey, FormField>) {
        // Three checkboxes are restored from SettingsPref, DELIVERY_FASTER is always checked, and
        // fields of any other name are left untouched.
        for ((key, field) in currValues) {
            when (key.modelName) {
                TextDataModelName.CONTACTLESS_SERVICE -> field.setCheckbox(SettingsPref.getContactlessService())
                TextDataModelName.CUTLERY -> field.setCheckbox(SettingsPref.getCutlery())
                TextDataModelName.NOT_CALL_BACK -> field.setCheckbox(SettingsPref.getNotCallBack())
                TextDataModelName.DELIVERY_FASTER -> field.setCheckbox(true)
                else -> Unit
            }
        }
    }

    fun getName(textData: TextData, group: PersonalFields) : TextDataModelName? {
        // Builds the enum constant name. For example, name "phone_number" in group SENDER becomes
        // "SENDER_PHONE_NUMBER", while "email" stays "EMAIL" in every group. Locale.US keeps the
        // upper-casing independent of the device locale, for instance the Turkish dotted and
        // dotless i.
        var fieldName = textData.name.uppercase(Locale.US)
        if ((group === PersonalFields.SENDER || group === PersonalFields.RECIPIENT) && fieldName != "EMAIL") {
            fieldName = (group.name + "_" + fieldName).uppercase(Locale.US)
        }
        // valueOf throws IllegalArgumentException for a name with no matching constant; any such
        // exception is turned into null, meaning the server field has no known model name.
        return try {
            TextDataModelName.valueOf(fieldName)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Picks a phone format id in three steps. If the User already holds a sender phone, it uses
     * the User's own sender format id. Otherwise, if the stored UserPref client has a non-empty
     * phone number, it uses that phone's formatId. Otherwise it uses the location default from
     * LocationPref.
     */
    fun getActualSenderPhoneFormat(user: User): String? {
        val realUserPhone = user.getData(TextDataModelName.SENDER_PHONE_NUMBER)
        return if (realUserPhone.isNullOrEmpty()) {
            if (!UserPref.client?.phone?.number.isNullOrEmpty()) {
                UserPref.client?.phone?.formatId
            } else {
                LocationPref.phoneFormatId
            }
        } else {
            user.getSenderPhoneFormatId()
        }
    }

    /**
     * Unlike the sender, there is no client fallback here. An empty recipient phone always gets
     * the location default, and a filled one uses the format id saved in the User.
     */
    fun getActualRecipientPhoneFormat(user: User): String? {
        val realUserPhone = user.getData(TextDataModelName.RECIPIENT_PHONE_NUMBER)
        return if (realUserPhone.isNullOrEmpty()) {
            LocationPref.phoneFormatId
        } else {
            user.getRecipientPhoneFormatId()
        }
    }

    /**
     * True for the same three free-text fields that getInputType makes multi-line: greeting card,
     * candidate message and comment.
     */
    fun enableMaskTitle(name: TextDataModelName) = when (name) {
        TextDataModelName.GREETING_CARD,
        TextDataModelName.CANDIDATE_MESSAGE,
        TextDataModelName.COMMENT -> true
        else -> false
    }
}
