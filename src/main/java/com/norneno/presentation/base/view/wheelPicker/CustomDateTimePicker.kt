/*
 * Shows day, month and year wheels and turns their positions into date strings. The month and year
 * wheels share one listener that rebuilds the day list to match the chosen month's length. The
 * current year, month and day are read back from wheel positions, not stored. setDate pushes a
 * server birthday string into the wheels, getDate returns the selection as year-month-day, and
 * formattedDate and formatServerDate render dates in the device locale.
 */
package com.norneno.presentation.base.view.wheelPicker

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.NorneNo.Spb1000Obedov.R
import com.crashlytics.CrashlyticsManager
import com.norneno.domain.utility.DateUtils
import com.norneno.domain.utility.NorneNoCalendar
import java.text.DateFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import extensions.bindView as lazyFindView

class CustomDateTimePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val dayPicker by lazyFindView<WheelPicker>(R.id.customDateTimeDay)
    private val monthPicker by lazyFindView<WheelPicker>(R.id.customDateTimeMonth)
    private val yearPicker by lazyFindView<WheelPicker>(R.id.customDateTimeYear)

    private val datePattern by lazy { "dd MMM yyyy" }

    private val locationDateFormat by lazy {
        SimpleDateFormat(datePattern, Locale.getDefault())
    }
    /**
     * Backing lists for the wheels; the year getter maps a wheel position through years, while
     * month and day come from positions directly.
     */
    private val days: MutableList<Int> = ArrayList()
    private val months: MutableList<String> = ArrayList()
    private val years: MutableList<Int> = ArrayList()
    private val currentYear: Int
        get() = years[yearPicker.currentItemPosition]
    /**
     * Month is the zero-based wheel position, matching Calendar.MONTH; day is position plus one,
     * so position 4 is day 5.
     */
    private val currentMonth: Int
        get() = monthPicker.currentItemPosition
    private val currentDay: Int
        get() = dayPicker.currentItemPosition + 1

    /**
     * Exclusive upper bound for the year list; 0 falls back to the calendar's current year.
     * Setting it rebuilds the years and jumps to the newest one.
     */
    var maxYear: Int = 0
        set(value) {
            field = value
            updateYears()
        }

    /**
     * Renders the selected date as dd MMM yyyy in the default locale, or an empty string if the
     * caught exception occurs.
     */
    val formattedDate: String
        get() {
            val cal = NorneNoCalendar.getInstance()
            cal.set(currentYear, currentMonth, currentDay)
            var sourceDate = ""
            try {
                sourceDate = locationDateFormat.format(cal.time)
            } catch (e: ParseException) {
                CrashlyticsManager.logThrowable(e)
            }
            return sourceDate
        }

    /**
     * Last month name seen by the listener. The year wheel passes non-String data, so a year
     * change resets this to empty and the next month pick always rebuilds the days.
     */
    private var selectedMonth: String = ""

    // Rebuilds the day list whenever a different month or any year is selected
    private val dateChangeListener = object : WheelPicker.OnItemSelectedListener {

        override fun onItemSelected(picker: WheelPicker, data: Any, position: Int) {
            if (selectedMonth == data) {
                return
            }
            updateDays()
            selectedMonth = if (data is String) data else ""
        }
    }
    private val calendar by lazy { Calendar.getInstance() }

    init {
        View.inflate(context, R.layout.custom_date_time_wheel_picker, this)

        // Years and months must be filled before updateDays, which reads the current year and
        // month from those wheels' positions.
        updateYears()
        updateMonths()
        updateDays()

        monthPicker.setOnItemSelectedListener(dateChangeListener)
        yearPicker.setOnItemSelectedListener(dateChangeListener)
    }

    private fun updateDays() {
        days.clear()
        val calendar = NorneNoCalendar.getInstance()
        calendar.set(currentYear, currentMonth, 1)
        // Length of the chosen month, for example 29 for February in a leap year and 28 otherwise.
        val maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

        for (i in 1..maxDays) {
            days.add(i)
        }

        dayPicker.data = days
    }

    private fun updateMonths() {
        months.clear()
        months.addAll(DateFormatSymbols().months.toList())

        monthPicker.data = months

        // Set current month
        val month = calendar[Calendar.MONTH]
        monthPicker.setCurrentItem(month, false)
    }

    private fun updateYears() {
        years.clear()

        // With maxYear N the list runs from N-100 to N-1, which is 100 entries, and the last one
        // (N-1) is selected.
        val currentYear = maxYear.takeIf { it != 0 } ?: calendar[Calendar.YEAR]

        for (i in currentYear - 100 until currentYear) {
            years.add(i)
        }

        yearPicker.data = years

        // Select the latest year
        yearPicker.setCurrentItem(years.size - 1, false)
    }

    /**
     * The select helpers ignore values not in their list, so a year outside the 100-year window
     * leaves that wheel where it was.
     */
    private fun selectDay(day: Int) {
        val index = days.indexOf(day)

        if (index >= 0) {
            dayPicker.setCurrentItem(index, false)
        }
    }

    private fun selectMonth(month: Int) {
        if (month >= 0 && month < months.size) {
            monthPicker.setCurrentItem(month, false)
        }
    }

    private fun selectYear(year: Int) {
        val index = years.indexOf(year)

        if (index >= 0) {
            yearPicker.setCurrentItem(index, false)
        }
    }

    /**
     * Applies year, then month, then day; any value that is not in its list keeps that wheel's
     * current position.
     */
    fun setDate(date: String?) {
        val calendar = DateUtils.formatBirthdayServerData(date)
        selectYear(calendar[Calendar.YEAR])
        selectMonth(calendar[Calendar.MONTH])
        selectDay(calendar[Calendar.DAY_OF_MONTH])
    }

    /**
     * Builds year-MM-dd with month and day zero-padded; month position 2 and day position 4 give
     * -03-05.
     */
    fun getDate(): String {
        return "$currentYear-${String.format("%02d", currentMonth + 1)}-${String.format(
            "%02d",
            currentDay
        )}"
    }

    /**
     * Parses a server birthday string and reformats it as dd MMM yyyy. Null gives an empty string,
     * and any exception is logged and also gives an empty string.
     */
    fun formatServerDate(date: String?): String {
        if (date == null) return ""
        var sourceDate = ""

        try {
            sourceDate = locationDateFormat.format(DateUtils.formatBirthdayServerData(date).time)
        } catch (e: Exception) {
            CrashlyticsManager.logThrowable(e)
        }

        return sourceDate
    }
}
