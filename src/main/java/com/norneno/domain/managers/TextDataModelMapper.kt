/*
 * Builds one entry of the personal-info form, a PersonalInfoModel, from a TextData field
 * description and the PersonalFields group it belongs to. map asks a lazily created
 * TextDataManager for the field's model name and stops with null if there is none. The title,
 * widget type and hint are then derived from that name. They read the current city, district and
 * user address from LocationPref and UserPref at call time, so the same input can map differently
 * after those preferences change.
 */
package com.norneno.domain.managers

import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.TextData
import com.norneno.data.dto.TextDataType
import com.norneno.data.dto.personal.PersonalInfoModel
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.UserPref
import input.InputViewType
import p1.ResourceStrings
import java.util.Locale

object TextDataModelMapper {

    private val manager by lazy { TextDataManager() }

    /**
     * Hint text: the district label plus the chosen district name, or just the label and a space
     * when no district is set. The address field shows the address only once it is complete; every
     * other field gets an empty hint.
     */
    private fun getInputMessage(textData: TextDataModelName): String {
        val address = UserPref.user.address
        return when (textData) {
            TextDataModelName.SELECT_LOCATION -> {
                ResourceStrings.getString(R.string.personal_info_district) + " " + (LocationPref.district?.name ?: "")
            }
            TextDataModelName.SELECT_ADDRESS -> {
                if (address.isComplete()) {
                    // Locale.US keeps the uppercasing independent of the device language.
                    address.addressString.uppercase(Locale.US)
                } else ""
            }
            else -> ""
        }
    }

    /**
     * A non-null data type alone decides the widget. The model name is consulted only when the
     * type is null.
     */
    private fun getInputViewType(data: TextData, modelName: TextDataModelName): InputViewType {
        return when (data.type) {
            TextDataType.STRING,
            TextDataType.INTEGER,
            TextDataType.PHONE,
            TextDataType.EMAIL -> InputViewType.EDIT
            TextDataType.BOOLEAN -> InputViewType.CHECKBOX
            null -> {
                return when (modelName) {
                    TextDataModelName.SELECT_LOCATION -> {
                        // With three districts in the city the user can pick one, so the result is
                        // CLICK. With one district, or no city at all, there is nothing to choose
                        // and plain TEXT is shown.
                        val cityDistrictsCount = LocationPref.city?.districts?.size ?: 0
                        if (cityDistrictsCount > 1) {
                            InputViewType.CLICK
                        } else {
                            InputViewType.TEXT
                        }
                    }
                    TextDataModelName.SELECT_ADDRESS -> InputViewType.CLICK_NEW
                    TextDataModelName.PRE_ORDER_DELIVER_TO,
                    TextDataModelName.PRE_ORDER_PREPARE_FOR,
                    TextDataModelName.PICKUP -> InputViewType.CLICK
                    TextDataModelName.PAYMENT_TYPE,
                    TextDataModelName.ADDRESS_TYPE,
                    TextDataModelName.ADDRESS_DISTRICT -> InputViewType.SPINNER
                    else -> InputViewType.EDIT
                }
            }
        }
    }

    /**
     * The location title appears only when the city name is known. The address title falls back to
     * a "choose address" string when the saved address has no name. Other fields reuse their hint
     * resource as the title.
     */
    private fun getTitle(textData: TextDataModelName): String = when (textData) {
        TextDataModelName.SELECT_LOCATION -> {
            val city = LocationPref.city
            if (city?.name == null) ""
            else ResourceStrings.getString(R.string.personal_info_city) + " " + city.name
        }
        TextDataModelName.SELECT_ADDRESS -> UserPref.user.address.name
                ?: ResourceStrings.getString(R.string.personal_info_select_chose_address)
        else -> ResourceStrings.getString(textData.hintResId)
    }

    /**
     * A null result means the manager could not name this field, so callers must drop it instead
     * of rendering it.
     */
    fun map(textData: TextData, group: PersonalFields): PersonalInfoModel? {
        val modelName = manager.getName(textData, group) ?: return null
        val required: Boolean = textData.required
        val length: Int = textData.length
        val title = getTitle(modelName)
        val type = getInputViewType(textData, modelName)
        val hint = getInputMessage(modelName)
        val dataType = textData.type
        return PersonalInfoModel(modelName, group, required, length, title, hint, type, dataType)
    }
}
