package datetime

import com.norneno.domain.utility.NorneNoCalendar
import java.util.Calendar
import java.util.Date
import kotlin.math.roundToInt

/** Calendar days between today and a date, in the chosen city's time zone. */
object DateDiffCalculator {

    private const val DAY_MS = 24 * 60 * 60 * 1000.0

    /** [callback] gets 0 for today, 1 for tomorrow, -1 for yesterday. */
    fun diffInDays(date: Date, callback: (Int) -> Unit) {
        // Rounding absorbs a 23- or 25-hour daylight-saving day. For example, 23/24 rounds to 1.
        callback(((startOfDay(NorneNoCalendar.getInstance(date)) - startOfDay(NorneNoCalendar.getInstance())) / DAY_MS).roundToInt())
    }

    private fun startOfDay(calendar: Calendar): Long = calendar.apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
