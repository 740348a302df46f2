/*
 * Checks two builders that turn stored settings and server field descriptions into UI models.
 * LeftMenuBuilder produces the side-menu item list, and TextDataModelMapper turns a TextData field
 * plus a PersonalFields group into a form-row model or null. SettingsPref is a process-wide store,
 * so setUp clears it before each test. The first test then relies on that cleared state for the
 * plain menu before it writes regional settings for the additional menu.
 */
package com.norneno.domain

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.TextData
import com.norneno.data.dto.TextDataType
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.settings.RegionalSettings
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.managers.LeftMenuBuilder
import com.norneno.domain.managers.TextDataModelMapper
import input.InputViewType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormAndMenuBuildersTest {

    @Before
    fun setUp() {
        // Without this clear, regional settings written by another test would stay in the store
        // and change which items the plain menu below contains.
        SettingsPref.clear()
    }

    @Test
    fun sideMenuShowsWhatTheRegionalSettingsOffer() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // With no regional settings, forAdditional = false must yield exactly these nine items in
        // this order. Only the item types are compared, not titles or icons.
        val plain = LeftMenuBuilder.build(context, forAdditional = false).map { it.type }
        assertEquals(
            listOf(MenuTypeItem.PROFILE, MenuTypeItem.LOCATION, MenuTypeItem.MENU, MenuTypeItem.SALE, MenuTypeItem.BASKET,
                MenuTypeItem.ORDER_HISTORY, MenuTypeItem.NOTIFICATION, MenuTypeItem.ABOUT, MenuTypeItem.ABOUT_APP), plain
        )

        // The JSON turns on the feedback flag, gives an empty chat object and one social link, and
        // keeps offers out of a separate section. The expected list below then holds REVIEWS, CHAT
        // and SOCIALS, and has neither SALE nor PROFILE.
        SettingsPref.setRegionalSettings(Gson().fromJson(
            """{"chat":{},"info":{"options":{"isSupportFeedback":true,"specialOfferOptions":{"offersAsSeparateSection":false}},
            "socialNetwork":{"links":{"vk":"https://vk.example"}}}}""", RegionalSettings::class.java
        ))
        val additional = LeftMenuBuilder.build(context, forAdditional = true)
        assertEquals(
            listOf(MenuTypeItem.HEADER, MenuTypeItem.REVIEWS, MenuTypeItem.CHAT, MenuTypeItem.NOTIFICATION, MenuTypeItem.ABOUT,
                MenuTypeItem.ABOUT_APP, MenuTypeItem.SOCIALS), additional.map { it.type }
        )
    }

    @Test
    fun serverFieldsBecomeFormRowsByGroup() {
        // A field name is mapped within its group, so "phone_number" under SENDER gives
        // SENDER_PHONE_NUMBER. The limit 12 passed to TextData comes back as maxCount.
        val phone = TextDataModelMapper.map(TextData("phone_number", true, 12, TextDataType.PHONE), PersonalFields.SENDER)!!
        assertEquals(TextDataModelName.SENDER_PHONE_NUMBER, phone.modelName)
        assertEquals(InputViewType.EDIT, phone.inputViewType)
        assertEquals(12, phone.maxCount)
        // The input kind follows the field: a BOOLEAN type gives a checkbox, and payment_type,
        // created without a type, gives a spinner.
        assertEquals(InputViewType.CHECKBOX, TextDataModelMapper.map(TextData("cutlery", false, 0, TextDataType.BOOLEAN), PersonalFields.BASKET)!!.inputViewType)
        assertEquals(InputViewType.SPINNER, TextDataModelMapper.map(TextData("payment_type", true), PersonalFields.BASKET)!!.inputViewType)
        // A field name the mapper does not know gives null rather than a row, so every caller must
        // handle the null.
        assertNull(TextDataModelMapper.map(TextData("unknown_field", true), PersonalFields.BASKET))
    }
}
