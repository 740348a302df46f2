package com.norneno.domain.utility

import com.norneno.data.pref.LocationPref
import java.text.SimpleDateFormat
import java.util.Locale

/** A date format in the time zone of the chosen city. */
class NorneNoDateFormat @JvmOverloads constructor(pattern: String, locale: Locale = Locale.getDefault()) :
    SimpleDateFormat(pattern, locale) {

    init {
        // Set only when built, so a format made before a city change keeps the old zone.
        timeZone = LocationPref.getTimezone()
    }

    /**
     * A new format on each call, so it follows the current country and zone.
     */
    companion object {
        /** The date pattern of the chosen country. */
        @JvmStatic
        fun getLocationDateFormat() = NorneNoDateFormat(LocationPref.getDateFormat())
    }
}
