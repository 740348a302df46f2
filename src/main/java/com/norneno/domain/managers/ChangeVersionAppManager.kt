package com.norneno.domain.managers

import com.norneno.data.pref.BasketPref
import com.norneno.data.pref.SettingsPref
import javax.inject.Inject

/** Migrates what an earlier app version stored. */
class ChangeVersionAppManager @Inject constructor() {

    /**
     * After an update to another server API ([apiVersionChanged], not a first start: [savedAppVersion]
     * 0), the stored basket and server settings are in the old API's shape and are dropped; the
     * next load fetches them again.
     */
    fun run(savedAppVersion: Int, apiVersionChanged: Boolean) {
        // A first start has nothing stored to migrate; with an unchanged API the stored data is
        // still usable.
        if (savedAppVersion == 0 || !apiVersionChanged) return
        // Only the basket and settings go; the location and the session stay.
        BasketPref.clear()
        SettingsPref.clear()
    }
}
