/*
 * Checks that SettingsPref reads theme and regional settings parsed from JSON with Gson, and what
 * it falls back to when they are missing. setUp clears it before each test, so each test begins
 * with the defaults: side menu, vertical categories and an image ratio of 0.75. clear keeps the
 * saved API and app versions but forgets the location dialog flag, the theme, the regional
 * settings, both tokens and the options.
 */
package com.norneno.data.pref

import com.google.gson.Gson
import com.norneno.data.dto.settings.OptionsSettings
import com.norneno.data.dto.settings.RegionalSettings
import com.norneno.data.dto.settings.Template
import com.norneno.data.dto.settings.ThemeSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPrefTest {

    private val gson = Gson()

    private fun theme(json: String) = gson.fromJson(json, ThemeSettings::class.java)

    private fun regional(json: String) = gson.fromJson(json, RegionalSettings::class.java)

    @Before
    fun setUp() {
        SettingsPref.clear()
    }

    @Test
    fun templateAndCatalogComeFromTheThemeElseTheDefaults() {
        assertEquals(Template.SIDE_MENU, SettingsPref.getTemplate())
        assertFalse(SettingsPref.isHorizontalCategories())
        // 0.75 is the ratio when the theme has no catalog.
        assertEquals(0.75f, SettingsPref.itemsImageRatio())

        SettingsPref.setThemeSettings(theme("""{"template":"MENU_BOTTOM","catalog":{"horizontalCategories":true,"itemsImageRatio":"16:9","maxRowDescription":"150"}}"""))
        assertTrue(SettingsPref.isBottomMenuType())
        assertTrue(SettingsPref.isHorizontalCategories())
        // "16:9" gives height over width: 9 / 16 = 0.5625.
        assertEquals(9f / 16, SettingsPref.itemsImageRatio())
        // A maxRowDescription of "150" is capped to 99, the top of the 1..99 range that
        // ShowingOptions lists.
        assertEquals(99, SettingsPref.getMaxRowDescription())

        SettingsPref.setThemeSettings(theme("""{"catalog":{"maxRowDescription":"-1"}}"""))
        // "-1" gives 0 rows and shows as Hide in the developer text, the same label ShowingOptions
        // uses for "-1".
        assertEquals(0, SettingsPref.getMaxRowDescription())
        assertEquals("Hide", SettingsPref.getMaxRowDescriptionDev())
    }

    @Test
    fun flagsOfTheRegionalSettings() {
        // With no regional settings, offers stay out of the menu and the order countdown is on.
        assertFalse(SettingsPref.isOffersInMenu())
        assertTrue(SettingsPref.getEnableOrderCountdown())

        SettingsPref.setRegionalSettings(regional("""{"info":{"options":{"orderCountdown":false,
            "specialOfferOptions":{"offersAsSeparateSection":false,"showTitleMenu":true}}},
            "bonusesSettings":{"referralEnable":true}}"""))
        // offersAsSeparateSection false puts the offers into the menu.
        assertTrue(SettingsPref.isOffersInMenu())
        assertTrue(SettingsPref.isShowOffersTitle())
        assertFalse(SettingsPref.getEnableOrderCountdown())
        // referrals need bonuses on as well
        assertFalse(SettingsPref.isReferralEnable())
    }

    @Test
    fun clearKeepsTheVersionsAndForgetsTheServersSettings() {
        SettingsPref.updateApiVersion(30)
        SettingsPref.updateVersionApp(12)
        SettingsPref.setNeedDialogSaveLocation()
        SettingsPref.setThemeSettings(theme("""{"template":"MENU_BOTTOM"}"""))
        SettingsPref.setRegionalSettings(regional("""{"bonusesSettings":{"enable":true}}"""))
        SettingsPref.setAccessToken("token-1")
        SettingsPref.setPushToken("push-1")
        SettingsPref.setOptionsSettings(OptionsSettings(captchaEnabled = false))

        SettingsPref.clear()

        assertEquals(30, SettingsPref.getSavedApiVersion())
        assertEquals(12, SettingsPref.getSavedAppVersion())
        assertFalse(SettingsPref.isNeedDialogSaveLocation())
        assertFalse(SettingsPref.isBottomMenuType())
        assertNull(SettingsPref.getRegionalSettings())
        assertNull(SettingsPref.getAccessToken())
        assertNull(SettingsPref.getPushToken())
        // Captcha is enabled again once the options that turned it off are cleared.
        assertTrue(SettingsPref.isCaptchaEnabled())
    }

    @Test
    fun eachModifiersModeShowsItsOwnDescriptionAndHidesTheOthers() {
        // The mode takes three values: true, false or null. Each mode answers true only to its own
        // query.
        SettingsPref.changeShowModifiersDescription(true)
        assertTrue(SettingsPref.isShowModifiersDescription(true))
        assertFalse(SettingsPref.isShowModifiersDescription(false))

        // null is answered as the false query, not the true one.
        SettingsPref.changeShowModifiersDescription(null)
        assertTrue(SettingsPref.isShowModifiersDescription(false))
        assertFalse(SettingsPref.isShowModifiersDescription(true))
    }
}
