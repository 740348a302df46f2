package com.norneno.domain.managers

import com.norneno.data.pref.LocationPref
import java.util.Calendar
import java.util.TimeZone

/** The shop's clock: the time in the chosen city, whose zone is read again on each data reload. */
object TimeManager {

    /**
     * Null until first needed; now() fills it.
     */
    private var timeZone: TimeZone? = null

    /** Takes the chosen city's time zone, for a new location. */
    fun updateTime() {
        // Without this, now() keeps the previous city's zone.
        timeZone = LocationPref.getTimezone()
    }

    fun now(): Calendar = Calendar.getInstance(timeZone ?: LocationPref.getTimezone().also { timeZone = it })
}
