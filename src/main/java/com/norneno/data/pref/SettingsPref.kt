/*
 * Keeps the app's settings in a preference store through the get and save helpers of Prefs. Flags,
 * numbers and tokens are stored as single entries, while theme, analytics, regional, options and
 * developer settings are stored as JSON objects. Most getters resolve a value in layers: a
 * DevSettings override first, then the server-provided theme, regional or options settings, and
 * last a string resource or a hard-coded default. Each dev setter reads the whole DevSettings
 * object, changes one field and writes it back, so all overrides live in one entry. clear() wipes
 * the store but restores the location-dialog flag and the saved API and app versions.
 */
package com.norneno.data.pref

import com.NorneNo.Spb1000Obedov.BuildConfig
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.ActivityField
import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.settings.AnalyticsSettings
import com.norneno.data.dto.settings.OptionsSettings
import com.norneno.data.dto.settings.RegionalSettings
import com.norneno.data.dto.settings.Template
import com.norneno.data.dto.settings.ThemeSettings
import app.display.ImageRatios
import app.display.ShowingOptions
import p1.ResourceStrings

/**
 * A single shared instance: every member reads and writes the store named by sharedPrefName, and
 * the private cache fields live as long as the process.
 */
object SettingsPref : Prefs() {

    private const val KEY_TIME_TO_SHOW_UPDATE_DIALOG = "KEY_9"

    private const val KEY_PUSH_TOKEN = "KEY_18"
    private const val KEY_SAVED_API_VERSION = "KEY_17"

    private const val KEY_ACCESS_TOKEN = "KEY_42"

    /**
     * In-memory copies of the tokens, filled on first read and by the setters; while a cache is
     * null, the next get reads the store again.
     */
    private var accessToken: String? = null
    private var pushToken: String? = null

    /**
     * Returns 0 when no time was ever saved.
     */
    fun getTimeToShowUpdateDialog(): Long = getLong(KEY_TIME_TO_SHOW_UPDATE_DIALOG, 0L)

    fun setTimeToShowUpdateDialog(time: Long) = saveLong(KEY_TIME_TO_SHOW_UPDATE_DIALOG, time)

    /**
     * Reads the store only while the cache is null, so once a token is loaded or set, later calls
     * skip the store; a stored null is read again on every call.
     */
    fun getPushToken(): String? {
        if (pushToken == null) {
            pushToken = getString(KEY_PUSH_TOKEN, null)
        }
        return pushToken
    }

    /**
     * Writes the store before the cache, so both hold the same value afterwards; passing null
     * resets the cache, and the next get reads the store.
     */
    fun setPushToken(value: String?) {
        saveString(KEY_PUSH_TOKEN, value)
        pushToken = value
    }

    fun getAccessToken(): String? {
        if (accessToken == null) {
            accessToken = getString(KEY_ACCESS_TOKEN, null)
        }
        return accessToken
    }

    /**
     * Uses the same store-then-cache order as setPushToken.
     */
    fun setAccessToken(value: String?) {
        saveString(KEY_ACCESS_TOKEN, value)
        accessToken = value
    }

    /**
     * Returns 0 when no version was ever saved; clear() carries this value across the wipe.
     */
    fun getSavedApiVersion(): Int = getInt(KEY_SAVED_API_VERSION, 0)

    override fun sharedPrefName(): String = "settings_pref"

    //<editor-fold desc="ThemeSettings">

    private const val KEY_THEME_SETTINGS = "KEY_1"

    /**
     * Filled only by setThemeSettings; the getter does not keep what it parses, so until a set
     * happens each call parses the saved JSON again.
     */
    private var themeSettings: ThemeSettings? = null

    fun getThemeSettings(): ThemeSettings? = themeSettings
        ?: getJsonObject(KEY_THEME_SETTINGS, ThemeSettings::class.java)

    /**
     * Updates the cache and the stored JSON together; after setting null, the getter falls back to
     * whatever the store then yields.
     */
    fun setThemeSettings(value: ThemeSettings?) {
        themeSettings = value
        saveString(KEY_THEME_SETTINGS, createJsonString(value))
    }

    /**
     * Reads the whole DevSettings, changes one field and writes the object back, like every dev
     * setter here; getDevSettings returns a fresh object when nothing is saved, so the ?. never
     * skips the write.
     */
    fun setTemplate(templateName: String) {
        val dev = getDevSettings()
        dev?.template = templateName
        setDevSettings(dev)
    }

    /**
     * A non-null dev template wins outright, so an empty or unknown name gives SIDE_MENU rather
     * than the theme template. Names match case-insensitively, e.g. "menu_bottom" gives
     * MENU_BOTTOM. Only a null dev template falls back to the theme template, then to SIDE_MENU.
     */
    fun getTemplate(): Template {
        var res: Template? = null
        val dev = getDevSettings()
        val temp = dev?.template
        if (temp != null) {
            res = Template.SIDE_MENU
            if (temp.isNotEmpty()) {
                val real = Template.values().firstOrNull { it.name.equals(temp, true) }
                if (real != null) res = real
            }
        }
        if (res == null) {
            res = getThemeSettings()?.template ?: Template.SIDE_MENU
        }
        return res
    }

    fun getDefaultImageUrl(): String? = getThemeSettings()?.defaultImage

    fun isBottomMenuType() = getTemplate() == Template.MENU_BOTTOM

    fun setBottomMenuShowTitles(show: Boolean) {
        val dev = getDevSettings()
        dev?.showTitlesBottomMenu = show
        setDevSettings(dev)
    }

    /**
     * Checks the dev override first, then the theme flag, then returns false; isBottomMenuBold
     * uses the same three-step chain.
     */
    fun isBottomMenuShowTitles(): Boolean {
        val dev = getDevSettings()
        var res = dev?.showTitlesBottomMenu
        if (res == null) {
            res = getThemeSettings()?.bottomMenuShowTitles
        }
        return res ?: false
    }

    fun setBottomMenuBold(bold: Boolean) {
        val dev = getDevSettings()
        dev?.boldTextIconsBottomMenu = bold
        setDevSettings(dev)
    }

    fun isBottomMenuBold() : Boolean {
        val dev = getDevSettings()
        var res = dev?.boldTextIconsBottomMenu
        if (res == null) {
            res = getThemeSettings()?.bottomMenuBold
        }
        return res ?: false
    }

    fun setBoldTextIconsInSideMenu(bold: Boolean) {
        val dev = getDevSettings()
        dev?.boldTextIconsSideMenu = bold
        setDevSettings(dev)
    }

    /**
     * The last fallback is the string resource side_menu_icons_and_titles_bold, which counts as
     * true only when it equals "true" exactly.
     */
    fun isBoldTextIconsInSideMenu() : Boolean {
        val dev = getDevSettings()
        var res = dev?.boldTextIconsSideMenu
        if (res == null) {
            res = getThemeSettings()?.boldTextSideMenu
        }
        return res ?: (ResourceStrings.getStringByName("side_menu_icons_and_titles_bold") == "true")
    }

    /**
     * Falls through the dev value, then the theme value, then FOOD_AND_DRINK.
     */
    fun getActivityField(): ActivityField =
        getDevSettings()?.activityField ?: getThemeSettings()?.fieldOfActivity ?: ActivityField.FOOD_AND_DRINK

    fun setActivityField(field: ActivityField) {
        val dev = getDevSettings()
        dev?.activityField = field
        setDevSettings(dev)
    }

    fun setOffersInMenu(field: Boolean) {
        val dev = getDevSettings()
        dev?.offersInMenu = field
        setDevSettings(dev)
    }

    /**
     * The flag comes from the dev override or else offersAsSeparateSection, and the result is true
     * only when that flag is exactly false. A separate section of false gives true, while null or
     * true gives false.
     */
    fun isOffersInMenu(): Boolean {
        val dev = getDevSettings()
        var res = dev?.offersInMenu
        if (res == null) res = getRegionalSettings()?.info?.options?.specialOfferOptions?.offersAsSeparateSection
        return res == false
    }

    fun setOffersTitles(enable : Boolean) {
        val dev = getDevSettings()
        dev?.offersTitles = enable
        setDevSettings(dev)
    }

    /**
     * A dev value wins. Otherwise the regional showTitleMenu counts only when isOffersInMenu is
     * true, so this fallback never shows the title while offers are outside the menu.
     */
    fun isShowOffersTitle(): Boolean {
        val dev = getDevSettings()
        var res = dev?.offersTitles
        if (res == null) res = if (isOffersInMenu()) getRegionalSettings()?.info?.options?.specialOfferOptions?.showTitleMenu == true else false
        return res == true
    }

    fun setHorizontalCategories(state: Boolean) {
        val dev = getDevSettings()

        dev?.horizontalCategories = state
        setDevSettings(dev)
    }

    /**
     * Checks the dev value, then the theme catalog, then the resource string; any resource text
     * other than "true" gives false, so the result is never null.
     */
    fun isHorizontalCategories(): Boolean {
        var res: Boolean? = getDevSettings()?.horizontalCategories ?: getThemeSettings()?.catalog?.horizontalCategories
        if (res == null) res = ResourceStrings.getString(R.string.catalog_horizontal_categories) == "true"
        return res
    }

    fun setItemsInTwoColumns(state: Boolean) {
        val dev = getDevSettings()

        dev?.itemsInTwoColumns = state
        setDevSettings(dev)
    }

    fun isItemsInTwoColumns(): Boolean {
        var res: Boolean? = getDevSettings()?.itemsInTwoColumns ?: getThemeSettings()?.catalog?.itemsInTwoColumns
        if (res == null) res = ResourceStrings.getString(R.string.catalog_items_in_two_columns) == "true"
        return res
    }

    fun setImageRatioStr(ratio: String?) {
        val dev = getDevSettings()
        dev?.imageRatio = ratio
        setDevSettings(dev)
    }

    /**
     * Uses the same dev, theme and resource chain as the catalog flags; itemsImageRatio parses the
     * result with ImageRatios.parseRatio.
     */
    fun getImageRatioStr(): String {
        var res: String? = getDevSettings()?.imageRatio ?: getThemeSettings()?.catalog?.itemsImageRatio
        if (res == null) res = ResourceStrings.getString(R.string.catalog_items_image_ratio)
        return res
    }

    fun itemsImageRatio() = ImageRatios.parseRatio(getImageRatioStr())

    fun setMaxRowDescription(rows: String) {
        val dev = getDevSettings()

        dev?.maxRowDescription = rows
        setDevSettings(dev)
    }

    /**
     * Resolves the raw setting like getMaxRowDescription, then uses it as a key into the
     * ShowingOptions options map. A missing key or a non-String value gives "99".
     */
    fun getMaxRowDescriptionDev(): String {
        var res: String? = getDevSettings()?.maxRowDescription ?: getThemeSettings()?.catalog?.maxRowDescription
        if (res == null) res = "99"

        return ShowingOptions.instance.options[res] as? String ?: "99"
    }

    /**
     * Clamps the parsed row count: "abc" gives 99, "-3" gives 0, "0" gives 99, "150" gives 99 and
     * "5" stays 5. The result is always between 0 and 99, and it is 0 only for negative input.
     */
    fun getMaxRowDescription(): Int {
        var res: String? = getDevSettings()?.maxRowDescription ?: getThemeSettings()?.catalog?.maxRowDescription
        if (res == null) res = "99"

        var result = res.toIntOrNull()
        if (result == null ) return 99
        if (result < 0) return 0
        if (result == 0) return 99
        if (result==1) return result
        if (result>99) return 99

        return result
    }

    fun getSideMenuIconTextColor() : String? {
        val dev = getDevSettings()

        var res = dev?.sideMenuColor
        if (res==null) res = getThemeSettings()?.colorScheme?.sideMenuTextColor
        return res
    }

    fun getSideMenuBackgroundColor() : String? {
        val dev = getDevSettings()

        var res = dev?.sideMenuBackgroundColor
        if (res==null) res = getThemeSettings()?.colorScheme?.sideMenuBackgroundColor
        return res
    }

    /**
     * Strips every '#' before saving, so "#FF0000" is stored as "FF0000"; the background colour
     * setter does the same.
     */
    fun setSideMenuIconTextColor(color : String?) {
        val dev = getDevSettings()

        dev?.sideMenuColor = color?.replace("#", "")
        setDevSettings(dev)
    }

    fun setSideMenuBackgroundColor(color : String?) {
        val dev = getDevSettings()

        dev?.sideMenuBackgroundColor = color?.replace("#", "")
        setDevSettings(dev)
    }

    /**
     * Returns the dev accent colour first, then the separately stored non-dev accent under
     * KEY_COLOR_ACCENT.
     */
    fun getColorAccent(): String? {

        var res: String? = getDevSettings()?.accentColor
        if (res==null) res = getString(KEY_COLOR_ACCENT, null)
        return res
    }

    /**
     * isDev picks the target: the DevSettings object or the plain KEY_COLOR_ACCENT entry. Either
     * way the '#' is removed first, and the other location is left unchanged.
     */
    fun setColorAccent(color: String?, isDev: Boolean) {
        val noSharpColor = color?.replace("#", "")
        if (isDev) {
            val dev = getDevSettings()
            dev?.accentColor = noSharpColor
            setDevSettings(dev)
        }
        else saveString(KEY_COLOR_ACCENT, noSharpColor)
    }

    /**
     * Both accrual rules read the regional bonus settings and are false when any level of the
     * chain is null.
     */
    fun decreaseBonusesPayBonuses(): Boolean {
        return getBonusesSettings()?.ruleSettings?.accrual?.decrease == true
    }

    fun returnBonusesWhenPayBonuses(): Boolean {
        return getBonusesSettings()?.ruleSettings?.accrual?.withdraw == true
    }

    /**
     * Reads the same regional bonus settings as getBonusesSettings and returns null when any level
     * is missing.
     */
    fun getBonusItemPercent(): Double? {
        return getRegionalSettings()?.bonusesSettings?.ruleSettings?.accrual?.itemsPercent
    }

    fun showReports(): Boolean {
        return getBonusesSettings()?.showReports == true
    }

    fun getBonusesSettings() = getRegionalSettings()?.bonusesSettings

    /**
     * Requires both the referral flag and the general bonus switch; getBonusesSettings is resolved
     * twice, and each time it reads the regional settings.
     */
    fun isReferralEnable() =
        getBonusesSettings()?.referralEnable == true && getBonusesSettings()?.enable == true

    fun isBonusesEnable() = getBonusesSettings()?.enable == true

    //</editor-fold>

    //<editor-fold desc="AnalyticsSettings">

    private const val KEY_ANALYTICS_SETTINGS = "KEY_2"

    private var analyticsSettings: AnalyticsSettings? = null

    fun getAnalyticsSettings(): AnalyticsSettings? = analyticsSettings
        ?: getJsonObject(KEY_ANALYTICS_SETTINGS, AnalyticsSettings::class.java)

    fun setAnalyticsSettings(value: AnalyticsSettings?) {
        analyticsSettings = value
        saveString(KEY_ANALYTICS_SETTINGS, createJsonString(value))
    }

    //</editor-fold>

    //<editor-fold desc="RegionalSettings">

    private const val KEY_REGIONAL_SETTINGS = "KEY_3"

    private var regionalSettings: RegionalSettings? = null

    /**
     * The cached object is returned as is. Only a value parsed from the store is copied with its
     * fields passed through RegionalSettings.fixFields, and that copy is not cached.
     */
    fun getRegionalSettings(): RegionalSettings? =
        regionalSettings ?: getJsonObject(KEY_REGIONAL_SETTINGS, RegionalSettings::class.java)
            ?.let { it.copy(fields = RegionalSettings.fixFields(it.fields)) }

    fun setRegionalSettings(value: RegionalSettings?) {
        regionalSettings = value
        saveString(KEY_REGIONAL_SETTINGS, createJsonString(value))
    }


    /**
     * Returns a new list on each call, in stored order and keeping duplicates; the list is empty
     * when there are no regional settings or no entry for the type.
     */
    fun getRegionalSettingsNameFields(type: PersonalFields): ArrayList<String> {
        val result = ArrayList<String>()
        getRegionalSettings()?.fields?.get(type)?.forEach { v -> result.add(v.name) }
        return result
    }

    /**
     * Works like getRegionalSettingsNameFields but keeps only the fields marked required.
     */
    fun getRequiredRegionalSettingsNameFields(type: PersonalFields): ArrayList<String> {
           val result = ArrayList<String>()
           getRegionalSettings()?.fields?.get(type)?.forEach { f ->
               if (f.required) result.add(f.name)
           }
           return result
       }

    //</editor-fold>

    //<editor-fold desc="OptionsSettings">

    private const val KEY_OPTIONS_SETTINGS = "KEY_36"

    private var optionsSettings: OptionsSettings? = null

    fun getOptionsSettings(): OptionsSettings? = optionsSettings
        ?: getJsonObject(KEY_OPTIONS_SETTINGS, OptionsSettings::class.java)

    fun setOptionsSettings(value: OptionsSettings?) {
        optionsSettings = value
        saveString(KEY_OPTIONS_SETTINGS, createJsonString(value))
    }

    fun isGeolocationMode(): Boolean {
        return getOptionsSettings()?.geolocationMode ?: false
    }

    /**
     * Matches names exactly and case-sensitively, against the ADDRESS fields only.
     */
    fun isContainsField(key: String): Boolean {
        val fields = getRegionalSettingsNameFields(PersonalFields.ADDRESS)
        return fields.contains(key)
    }

    fun isDialogDeliveryMethodEnabled(): Boolean {
        return getOptionsSettings()?.dialogDeliveryMethod ?: false
    }

    /**
     * Defaults to true when the regional chain is incomplete, as isCaptchaEnabled does; the other
     * option flags here default to false.
     */
    fun getEnableOrderCountdown(): Boolean {
        return getRegionalSettings()?.info?.options?.orderCountdown ?: true
    }

    fun isCaptchaEnabled(): Boolean {
        return getOptionsSettings()?.captchaEnabled ?: true
    }
    //</editor-fold>

    //<editor-fold desc="Misc">

    private const val KEY_NEED_DIALOG_SAVE_LOCATION = "KEY_7"
    private const val KEY_FORCE_UPDATE_LOCATION = "KEY_6"
    private const val KEY_SAVED_APP_VERSION = "KEY_8"
    private const val KEY_CONTACTLESS_SERVICE = "KEY_37"
    private const val KEY_CUTLERY = "KEY_38"
    private const val KEY_NOT_CALL_BACK = "KEY_39"

    private var contactlessService: Boolean = false
    private var cutlery: Boolean = false
    private var notCallBack: Boolean = false

    /**
     * Returns true until something saves otherwise; clear() preserves this value.
     */
    fun isNeedDialogSaveLocation(): Boolean = getBoolean(KEY_NEED_DIALOG_SAVE_LOCATION, true)

    fun isNeedForceUpdateLocation(): Boolean = getBoolean(KEY_FORCE_UPDATE_LOCATION, false)

    fun setNeedForceUpdateLocation(isNeedForceUpdateLocation: Boolean) =
        saveBoolean(KEY_FORCE_UPDATE_LOCATION, isNeedForceUpdateLocation)

    fun getSavedAppVersion(): Int = getInt(KEY_SAVED_APP_VERSION, 0)

    /**
     * Calling without an argument saves false.
     */
    fun setNeedDialogSaveLocation(show: Boolean = false) =
        saveBoolean(KEY_NEED_DIALOG_SAVE_LOCATION, show)

    fun getContactlessService(): Boolean = getBoolean(KEY_CONTACTLESS_SERVICE, false)

    fun setContactlessService(value: Boolean) {
        contactlessService = value
        saveBoolean(KEY_CONTACTLESS_SERVICE, value)
    }

    fun getCutlery(): Boolean = getBoolean(KEY_CUTLERY, false)

    fun setCutlery(value: Boolean) {
        cutlery = value
        saveBoolean(KEY_CUTLERY, value)
    }

    fun getNotCallBack(): Boolean = getBoolean(KEY_NOT_CALL_BACK, false)

    fun setNotCallBack(value: Boolean) {
        notCallBack = value
        saveBoolean(KEY_NOT_CALL_BACK, value)
    }

    /**
     * Reads the three values to keep before super.clear() wipes the store, then writes them back.
     * The order matters: reading them after the wipe would restore only defaults.
     */
    override fun clear() {
        val needDialog = isNeedDialogSaveLocation()
        val oldApiVersion = getSavedApiVersion()
        val appVersion = getSavedAppVersion()

        isTestServer()
        getDevSettings()

        super.clear()

        updateApiVersion(oldApiVersion)
        updateVersionApp(appVersion)
        setNeedDialogSaveLocation(needDialog)

        // Resets the cached fields as well as the stored entries. The caches are not touched by
        // super.clear(), so skipping this would keep serving old theme, analytics, regional and
        // options data and the old tokens.
        setThemeSettings(null)
        setAnalyticsSettings(null)
        setRegionalSettings(null)
        setOptionsSettings(null)
        setAccessToken(null)
        setPushToken(null)
    }

    /**
     * Defaults to true; the keys in this group are literal strings rather than named constants.
     */
    fun showNotice(): Boolean = getBoolean("KEY_14", true)

    fun setShowNotice(show: Boolean) = saveBoolean("KEY_14", show)

    fun setActionClick(actionClick: Boolean) = saveBoolean("KEY_15", actionClick)

    fun getActionClick(): Boolean = getBoolean("KEY_15", false)

    fun isScreenshotMode(): Boolean = getBoolean("KEY_16", false)

    fun setIsScreenshotMode(enable: Boolean) = saveBoolean("KEY_16", enable)

    fun updateApiVersion(apiVersion: Int) = saveInt(KEY_SAVED_API_VERSION, apiVersion)

    fun updateVersionApp(currentVersionApp: Int) = saveInt(KEY_SAVED_APP_VERSION, currentVersionApp)

    fun setNeedBasketReminder(state: Boolean) = saveBoolean("KEY_43", state)

    fun isNeedBasketReminder(): Boolean = getBoolean("KEY_43", false)

    fun needScrollAboutSchedule() = getBoolean("KEY_22", false)

    fun setScrollAboutSchedule(action: Boolean) = saveBoolean("KEY_22", action)

    /**
     * The server option decides first; only when it is null does the string resource decide, with
     * "true" meaning required.
     */
    fun isClientAuthorizationRequired() = getOptionsSettings()?.clientAuthorizationRequired
        ?: (ResourceStrings.getString(R.string.client_authorization_required) == "true")

    //</editor-fold>

    //<editor-fold desc="DevSettings">

    private const val KEY_DEV_SETTINGS = "KEY_44"
    private const val KEY_IS_TEST_SERVER = "KEY_34"
    private const val KEY_COLOR_ACCENT = "KEY_10"
    private const val KEY_MODIFIERS_MULTIPLIER = "KEY_40"

    fun isTestServer(): Boolean = getBoolean(KEY_IS_TEST_SERVER, false)

    fun setTestServer(isTestServer: Boolean) = saveBoolean(KEY_IS_TEST_SERVER, isTestServer)

    /**
     * Writes the whole DevSettings as one JSON entry; every dev setter goes through here.
     */
    private fun setDevSettings(value: DevSettings?) =
        saveString(KEY_DEV_SETTINGS, createJsonString(value))

    /**
     * Overwrites every saved override with a freshly constructed DevSettings.
     */
    fun resetDevSettings() = setDevSettings(DevSettings())

    /**
     * What setDevSettings saved, or a fresh DevSettings while nothing is saved; its null values
     * fall through to theme, regional or resource values.
     */
    private fun getDevSettings(): DevSettings? =
        getJsonObject(KEY_DEV_SETTINGS, DevSettings::class.java) ?: DevSettings()

    private const val KEY_MODIFIERS = "KEY_35"
    /**
     * null counts as false. Either branch leaves the two keys opposite: false ends with
     * KEY_MODIFIERS true and KEY_MODIFIERS_MULTIPLIER false, and true does the reverse. The
     * guarded write runs only when the current read is false.
     */
    fun changeShowModifiersDescription(isModifiersMultiplier: Boolean?) {
        when (isModifiersMultiplier == true) {
            false -> {
                if (!isShowModifiersDescription(false)) {
                    saveBoolean(KEY_MODIFIERS, true)
                }
                saveBoolean(KEY_MODIFIERS_MULTIPLIER, false)
            }
            true -> {
                if (!isShowModifiersDescription(true)) {
                    saveBoolean(KEY_MODIFIERS_MULTIPLIER, true)
                }
                saveBoolean(KEY_MODIFIERS, false)
            }
        }
    }
    /**
     * Both keys read as true until saved, so before any change the description shows in either
     * mode.
     */
    fun isShowModifiersDescription(isModifiersMultiplier: Boolean?): Boolean {
        if (isModifiersMultiplier == true) return getBoolean(KEY_MODIFIERS_MULTIPLIER, true)
        return getBoolean(KEY_MODIFIERS, true)
    }

    //</editor-fold>

    //<editor-fold desc="ApplicationUUID">

    private const val KEY_APPLICATION_UUID = "KEY_20"

    /**
     * A non-empty build-time UUID takes precedence; the stored value is used only when
     * BuildConfig.UUID is empty.
     */
    fun getApplicationUUID(): String? = BuildConfig.UUID.takeIf { it.isNotEmpty() }
        ?: getString(KEY_APPLICATION_UUID, null)

    /**
     * getApplicationUUID ignores the saved value whenever BuildConfig.UUID is non-empty.
     */
    fun saveApplicationUUID(applicationUUID: String) = saveString(KEY_APPLICATION_UUID, applicationUUID)

    //</editor-fold>
}
