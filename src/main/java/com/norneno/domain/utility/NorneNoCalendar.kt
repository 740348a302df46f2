package com.norneno.domain.utility

import com.norneno.data.pref.LocationPref
import java.util.Calendar
import java.util.Date

/** Calendars in the time zone of the chosen city. */
object NorneNoCalendar {

    /**
     * The zone is read on every call, so a city change shows at once.
     */
    fun getInstance(): Calendar = Calendar.getInstance(LocationPref.getTimezone())

    /**
     * The same instant, with its fields in the city's zone.
     */
    fun getInstance(date: Date): Calendar = getInstance().apply { time = date }
}
