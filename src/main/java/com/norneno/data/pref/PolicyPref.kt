package com.norneno.data.pref

/** Whether the customer accepted the privacy policy. */
object PolicyPref : Prefs() {

    private const val KEY_PRIVACY_ACCEPT = "KEY_1"

    override fun sharedPrefName(): String = "policy_pref"

    /**
     * Reads false when never saved or after clear().
     */
    var privacyAccept: Boolean
        get() = getBoolean(KEY_PRIVACY_ACCEPT, false)
        set(value) = saveBoolean(KEY_PRIVACY_ACCEPT, value)
}
