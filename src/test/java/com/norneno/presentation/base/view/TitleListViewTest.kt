/*
 * Checks TitleListView building a titled list of input rows from FieldModel items, with each row's
 * kind following its model. A phone row takes its mask from the phone formats in LocationPref when
 * phoneMask is on in the regional settings. TextDataManager then validates the rows against a
 * phone rule. The tests idle the main looper after updating the list and before reading
 * inputViews.
 */
package com.norneno.presentation.base.view

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.norneno.data.dto.locations.PhoneFormat
import com.norneno.data.dto.settings.RegionalSettings
import com.norneno.data.dto.textdata.TextDataModelName.CLIENT_NAME
import com.norneno.data.dto.textdata.TextDataModelName.CLIENT_PHONE
import com.norneno.data.dto.textdata.TextDataModelName.CLIENT_USER_ID
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.managers.TextDataManager
import com.norneno.presentation.base.view.inputView.TextInputView
import com.norneno.presentation.base.view.titlelist.TitleListView
import fields.FieldModel
import input.InputViewType.EDIT
import input.InputViewType.TEXT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TitleListViewTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun rowsFollowTheFieldModelsTypeThroughTheCountrysMaskAndAreValidated() {
        // The rule is a plus, a 7 and exactly ten digits, and the masked phone's reported value
        // must match it.
        val phoneRule = "^\\+7\\d{10}$"
        // The phone row is masked only with the phoneMask option on and a format with id "1"
        // present to match its phoneFormatId.
        SettingsPref.setRegionalSettings(RegionalSettings(info = RegionalSettings.Info(RegionalSettings.Options(phoneMask = true))))
        LocationPref.phoneFormats = listOf(PhoneFormat("1", "+7 (###) ###-##-##", phoneRule))
        val typed = mutableListOf<Pair<Any, String>>()
        val list = TitleListView(activity).apply { listener = { name, value -> typed += name to value } }

        // The model created with text "42" becomes a read-only TEXT row showing that text, and the
        // two models without text become EDIT rows.
        list.updateTitle("Contacts", listOf(
            FieldModel(CLIENT_NAME, "Name"),
            FieldModel(CLIENT_PHONE, "Phone").apply { phoneFormatId = "1" },
            FieldModel(nameRequest = CLIENT_USER_ID, itemTitle = "ID", text = "42")
        ))
        shadowOf(Looper.getMainLooper()).idle()
        val inputs = list.inputViews
        assertEquals(listOf(CLIENT_NAME, CLIENT_PHONE, CLIENT_USER_ID), inputs.keys.map { it.modelName })
        assertEquals(listOf(EDIT, EDIT, TEXT), inputs.values.map { it.inputType })
        assertEquals("42", inputs.values.last().textValue)
        // While name and phone are empty, the check returns a non-null result. Once both are
        // filled, it returns null.
        assertNotNull(TextDataManager().checkInputDataFields(inputs, phoneRule))

        val (name, phone) = inputs.values.take(2).map { it as TextInputView }
        name.editView.setText("Ann")
        // Ten digits typed without the country code are formatted by the mask, and the row
        // listener receives the bare +7 number.
        phone.editView.setText("9123456789")
        assertEquals("+7 (912) 345-67-89", phone.editView.text.toString())
        assertEquals(CLIENT_PHONE to "+79123456789", typed.last())
        assertNull(TextDataManager().checkInputDataFields(inputs, phoneRule))
    }

    @Test
    fun aListRetitledWithFewerRowsHoldsOnlyThoseAndReplacesTheRightOne() {
        val list = TitleListView(activity)
        list.updateTitle("Contacts", listOf(FieldModel(CLIENT_NAME, "Name"), FieldModel(CLIENT_PHONE, "Phone"),
            FieldModel(nameRequest = CLIENT_USER_ID, itemTitle = "ID", text = "42")))
        // Retitling with a single model leaves only that row. replaceItem then finds the row by
        // its model name and changes its text from 43 to 44.
        list.updateTitle("Contacts", listOf(FieldModel(nameRequest = CLIENT_USER_ID, itemTitle = "ID", text = "43")))
        list.replaceItem(FieldModel(nameRequest = CLIENT_USER_ID, itemTitle = "ID", text = "44"), null)
        list.setDividerHidden(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("44"), list.inputViews.values.map { it.textValue })
    }
}
