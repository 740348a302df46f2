/*
 * Turns a Date into display text. The day part is today's resource label, "d MMM" for a date in
 * the current year, or "d MMM yyyy" for any other year. getFormattedDate joins the day part and an
 * "HH:mm" time through a mask string resource, and the other two methods return one part alone.
 * The three formats and the mask are built lazily on first use and then reused by every call.
 */
package com.norneno.domain.managers

import android.annotation.SuppressLint
import android.text.format.DateUtils
import com.NorneNo.Spb1000Obedov.R
import com.norneno.domain.utility.NorneNoCalendar
import com.norneno.domain.utility.NorneNoDateFormat
import p1.ResourceStrings
import java.util.Calendar
import java.util.Date

@SuppressLint("ConstantLocale")
object DateMapper {
    private val dateFormat: NorneNoDateFormat by lazy { createDateFormat() }
    private val dateYearFormat: NorneNoDateFormat by lazy { createDateYearFormat() }
    private val timeFormat: NorneNoDateFormat by lazy { createTimeFormat() }
    /**
     * Used as a format string with two arguments: the day text first, then the time text.
     */
    private val maskFormat: String by lazy { ResourceStrings.getString(R.string.notification_time_format) }

    fun getFormattedDate(
        date: Date
    ): String {
        // Only the calendar year is compared, so a date from the last days of the previous year
        // still shows its year, even if it was one day ago.
        val curYear = NorneNoCalendar.getInstance().get(Calendar.YEAR)
        val calendarDate = NorneNoCalendar.getInstance()
        calendarDate.time = date
        val dateYear = calendarDate[Calendar.YEAR]
        val dateString =
            when {
                // The today check runs before the year check, so today's date gets the label
                // instead of a "5 Mar" form.
                DateUtils.isToday(calendarDate.timeInMillis) ->
                    ResourceStrings.getString(R.string.general_today)
                curYear != dateYear -> dateYearFormat.format(date)
                else -> dateFormat.format(date)
            }
        val timeString = timeFormat.format(date)
        return String.format(maskFormat, dateString, timeString)
    }

    /**
     * Same choice of day label as getFormattedDate, but with no time part and no mask.
     */
    fun getFormattedDateShort(
        date: Date
    ): String {
        val curYear = NorneNoCalendar.getInstance().get(Calendar.YEAR)
        val calendarDate = NorneNoCalendar.getInstance()
        calendarDate.time = date
        val dateYear = calendarDate[Calendar.YEAR]
        return when {
                DateUtils.isToday(calendarDate.timeInMillis) ->
                    ResourceStrings.getString(R.string.general_today)
                curYear != dateYear -> dateYearFormat.format(date)
                else -> dateFormat.format(date)
            }
    }

    fun getFormattedTime(
        date: Date
    ): String {
        return timeFormat.format(date)
    }
}

/** "5 Mar": a date of this year. */
private fun createDateFormat() = NorneNoDateFormat("d MMM")

/**
 * Day, short month and four-digit year, used for dates outside the current year.
 */
private fun createDateYearFormat() = NorneNoDateFormat("d MMM yyyy")

/**
 * 24-hour clock with zero-padded hours and minutes, so a quarter past nine in the evening gives
 * "21:15".
 */
private fun createTimeFormat() = NorneNoDateFormat("HH:mm")
