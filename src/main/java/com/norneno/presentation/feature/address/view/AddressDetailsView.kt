/*
 * Shows an address form inside a RelativeLayout, checks it and passes the result to callbacks.
 * setPersonalInfo builds the field definitions and adds a TitleListView, whose input views are
 * kept by key. setAddress then fills those views from an existing address, so it only reaches
 * fields added before it runs. The type spinner's listener records the chosen AddressType, and
 * buildAddress writes that type instead of the shown label. On submit, TextDataManager checks the
 * fields, and either the built address or the error text goes to the callbacks from setListeners.
 */
package com.norneno.presentation.feature.address.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.TextData
import com.norneno.data.dto.address.Address
import com.norneno.data.dto.address.AddressType
import com.norneno.data.dto.personal.PersonalInfoModel
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.managers.TextDataManager
import com.norneno.domain.managers.TextDataModelMapper
import com.norneno.presentation.base.view.titlelist.TitleListView
import contract.AddressDetailsContract
import p1.ResourceStrings
import extensions.bindView as extractView
import extensions.hide
import extensions.setVisible as show
import fields.FieldKey
import form.FormField
import input.FieldSpinnerListener
import input.InputViewType

class AddressDetailsView @JvmOverloads constructor(context: Context,
                                                   attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr), AddressDetailsContract {
    /**
     * Kept so the type spinner's listener can change the row icon; it stays null until
     * addInputViews runs.
     */
    private var titleList: TitleListView? = null
    private var onSuccess: ((Address) -> Unit)? = null
    private var onFailure: ((String) -> Unit)? = null
    /**
     * The address being edited, or null for a new one. This choice decides whether buildAddress
     * produces an "add" or an "update".
     */
    private var address: Address? = null

    private val addressGroup by extractView<ViewGroup>(R.id.address_details_fields)
    private val addressButton by extractView<Button>(R.id.address_details_button)
    private val addressProgress by extractView<View>(R.id.address_details_progress_view)

    /**
     * Field definitions per group, rebuilt on each setPersonalInfo call.
     */
    private val textDataByField = mutableMapOf<PersonalFields, List<TextData>>()
    /**
     * Filled from the TitleListView and read by setAddress, buildAddress and the submit check.
     */
    private val inputViews = mutableMapOf<FieldKey, FormField>()
    /**
     * Stays HOME until the spinner reports a selection.
     */
    private var addressType: AddressType = AddressType.HOME
    private val textDataManager = TextDataManager()

    override fun onFinishInflate() {
        super.onFinishInflate()

        addressButton.setOnClickListener { onSubmitClick(it) }
    }

    override fun setListeners(addressSuccess: (Address) -> Unit, addressFailure: (String) -> Unit) {
        onSuccess = addressSuccess
        onFailure = addressFailure
    }

    override fun setAddress(address: Address) {
        this.address = address
        addressButton.text = ResourceStrings.getString(R.string.general_save)
        inputViews.forEach {
            when (it.key.modelName) {
                // The type is stored by its enum name and turned into a spinner position here.
                TextDataModelName.ADDRESS_TYPE -> it.value.selectItem(getAddressIndexFromType(address.getData(TextDataModelName.ADDRESS_TYPE)), true)
                TextDataModelName.ADDRESS_NAME -> it.value.setValue(address.getData(it.key.modelName))
                else -> {
                    val data = address.getData(it.key.modelName)
                    it.value.setValue(data)
                    // In geolocation mode, filled editable fields are shown as plain text
                    if (it.value.inputType == InputViewType.EDIT && SettingsPref.isGeolocationMode()) {
                        if (!data.isNullOrEmpty()) {
                            it.value.setInputViewType(InputViewType.TEXT)
                        }
                    }
                }
            }
        }
    }

    /**
     * Position equals ordinal because the spinner items list AddressType.values() in enum order. A
     * null becomes "", which valueOf rejects, so null or unknown names select position 0.
     */
    private fun getAddressIndexFromType(addressTypeString: String?): Int {
        return try {
            AddressType.valueOf(addressTypeString ?: "").ordinal
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Re-adds the fixed address fields, then appends the supplied items for each group already
     * defined. Only ADDRESS is defined, so items under other keys are dropped. For example,
     * ADDRESS to [x] gives [name, type, x].
     */
    override fun setPersonalInfo(items: Map<PersonalFields, List<TextData>>) {
        textDataByField.clear()
        initPersonalFields()
        val filledFieldsData = mutableMapOf<PersonalFields, List<TextData>>()
        textDataByField.forEach {
            filledFieldsData[it.key] = it.value.plus(items[it.key] ?: listOf())
        }
        textDataByField.putAll(filledFieldsData)
        addInputViews()
    }

    private fun initPersonalFields() {

        // These two definitions come first in the ADDRESS group, before any supplied items.
        val addressField = listOf(
            TextData(TextDataModelName.ADDRESS_NAME.toString(), false, 50, null),
            TextData(TextDataModelName.ADDRESS_TYPE.toString(), true, value = null))
        textDataByField.putAll(mutableMapOf(
            PersonalFields.ADDRESS to addressField
        ))
    }

    private fun buildAddress(): Address {
        val building = Address()
        // Every view's text is copied by model name, and the type entry is overwritten next.
        inputViews.forEach { building.setData(it.key.modelName, it.value.textValue) }
        // The type row shows its label; the address keeps the type's name.
        building.setData(TextDataModelName.ADDRESS_TYPE, addressType.name)
        building.latitude = address?.latitude
        building.longitude = address?.longitude
        // Without an id the address is sent as "add" with the stored city; otherwise it is sent as
        // "update" with its id. Coordinates come only from a loaded address and are null for a new
        // one.
        if (address?.id == null) {
            building.actionType = "add"
            building.cityId = LocationPref.getCityId()
        } else {
            building.actionType = "update"
            building.addressId = address?.id
        }
        return building
    }

    private fun addInputViews() {
        val inputViewList = mutableListOf<PersonalInfoModel>()
        // Flattens all groups into one list. Definitions the mapper turns into null get no view.
        textDataByField.forEach { (fieldName, fieldValue) ->
            inputViewList.addAll(fieldValue
                .mapNotNull { data -> TextDataModelMapper.map(data, fieldName) })
        }
        val titleList = TitleListView(context)
                .apply {
                    // Only ADDRESS_TYPE gets a listener and items; every other field gets null.
                    spinnerListenerCreator = { modelName ->
                        when (modelName) {
                            TextDataModelName.ADDRESS_TYPE ->
                                AddressTypeSpinnerListener()
                            else -> null
                        }
                    }

                    spinnerItemsCreator = { modelName ->
                        when (modelName) {
                            TextDataModelName.ADDRESS_TYPE ->
                                AddressType.values().map { ResourceStrings.getString(it.titleRes) }
                            else -> null
                        }
                    }
                }
        this.titleList = titleList
        titleList.updateTitle(null, inputViewList, addressGroup)
        inputViews.putAll(titleList.inputViews)
        addressGroup.addView(titleList)
    }

    private fun onSubmitClick(view: View) {
        // A null result means the fields passed; otherwise only the error text is reported and no
        // address is built.
        val error = textDataManager.checkInputDataFields(inputViews, null)
        if (error == null) {
            onSuccess?.invoke(buildAddress())
        } else {
            onFailure?.invoke(error)
        }
    }

    /**
     * The form and button are hidden while work runs, so no second submit can start.
     */
    override fun showProgress() {
        addressProgress.show()
        addressButton.hide()
        addressGroup.hide()
    }

    override fun hideProgress() {
        addressProgress.hide()
        addressButton.show()
        addressGroup.show()
    }

    inner class AddressTypeSpinnerListener : FieldSpinnerListener {

        override fun onSelect(item: String?, position: Int) {
            // The position indexes values() directly, which relies on the item order set in
            // spinnerItemsCreator.
            val addressType = AddressType.values()[position]
            titleList?.setItemIcon(addressType.iconRes, TextDataModelName.ADDRESS_TYPE)
            this@AddressDetailsView.addressType = addressType
        }
    }
}
