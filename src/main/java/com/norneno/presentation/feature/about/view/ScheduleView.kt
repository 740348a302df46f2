/*
 * Renders one row of a weekly schedule: showDay turns a Monday-based day index into a capitalized
 * localized weekday name and a TimePeriod into working-hours text, while hideDivider hides the
 * row's separator. The Calendar is created once, on first use, and reused, so each showDay call
 * overwrites its day-of-week field before reading the name.
 */
package com.norneno.presentation.feature.about.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.delivery.TimePeriod
import common.Refreshable
import extensions.bindView as bind
import extensions.hide
import p1.ResourceStrings.getString as stringOf
import java.util.Calendar
import java.util.Locale

class ScheduleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), Refreshable {

    private val dayTextView: TextView by bind(R.id.about_week_day)

    private val workTimeTextView: TextView by bind(R.id.about_work_time)

    private val dividerView: View by bind(R.id.about_divider)

    /**
     * firstDayOfWeek is Monday, which matches the Monday-based index that showDay receives.
     */
    private val calendar: Calendar by lazy {
        Calendar.getInstance().apply {
            firstDayOfWeek = Calendar.MONDAY
        }
    }

    override fun hideDivider() {
        dividerView.hide()
    }

    fun showDay(dayOfWeek: Int, day: TimePeriod) {
        // dayOfWeek counts from Monday, which Calendar numbers as 2
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek + 2)
        var dayName = calendar.getDisplayName(
            Calendar.DAY_OF_WEEK,
            Calendar.LONG,
            Locale.getDefault()
        ) ?: ""
        // Only the first letter is uppercased, using the root locale, so a lowercase name such as
        // "monday" becomes "Monday". The empty check keeps substring from failing when no name is
        // returned.
        if (dayName.isNotEmpty()) {
            dayName =
                dayName.substring(0, 1).uppercase(Locale.ROOT) + dayName.substring(1)
        }

        dayTextView.text = dayName

        var workTime = if (day.isAllDay()) {
            stringOf(R.string.pickup_address_all_day)
        } else {
            day.toString().trim()
        }

        // A period whose trimmed text is just "-" is treated as a day off and shown with the
        // localized day-off label.
        if (workTime == "-") {
            workTime = stringOf(R.string.about_day_off)
        }

        workTimeTextView.text = workTime
    }
}
