/*
 * Fetches the settings for the chosen chain and branch and saves their four parts as the reply is
 * read.
 */
package com.norneno.domain.command

import com.norneno.data.pref.SettingsPref
import com.norneno.data.ws.response.BaseResponse
import com.norneno.data.ws.response.SettingsResponse

/** The chain's settings (theme, analytics, regional, options), which it stores in SettingsPref. */
class GetSettingsCommand : Command<SettingsResponse>("settings", SettingsResponse::class.java) {
    override fun params() = location()

    /**
     * The reply itself is returned, after its four parts are saved.
     */
    override fun result(reply: BaseResponse<*>) = (reply as SettingsResponse).also {
        // Null data passes null to every setter rather than skipping them.
        val settings = it.data
        SettingsPref.setThemeSettings(settings?.themeSettings)
        SettingsPref.setAnalyticsSettings(settings?.analyticsSettings)
        SettingsPref.setRegionalSettings(settings?.regionalSettings)
        SettingsPref.setOptionsSettings(settings?.optionsSettings)
    }
}
