/*
 * The settings reply; its data groups the theme, analytics, regional and options settings.
 */
package com.norneno.data.ws.response

import com.norneno.data.dto.settings.AnalyticsSettings
import com.norneno.data.dto.settings.OptionsSettings
import com.norneno.data.dto.settings.RegionalSettings
import com.norneno.data.dto.settings.ThemeSettings

/** The chain's settings, which the app keeps in SettingsPref. */
class SettingsResponse : BaseResponse<SettingsResponse.Settings>() {
    /**
     * Each group is null when the reply omits it, so readers must check it before use.
     */
    class Settings(
        val themeSettings: ThemeSettings? = null,
        val analyticsSettings: AnalyticsSettings? = null,
        val regionalSettings: RegionalSettings? = null,
        val optionsSettings: OptionsSettings? = null
    )
}
