package formatting

import com.NorneNo.Spb1000Obedov.R
import p1.asString

object TimeFormatter {

    /** "40 min"; nothing for an unknown time. */
    fun formatMinutes(minutes: Int?): String =
        minutes?.let { String.format(R.string.history_order_minutes.asString(), it) }.orEmpty()
}

object TimerTextFormatter {

    /** A countdown's remaining time as "HH:mm:ss". */
    fun format(millis: Long): String {
        // Whole seconds only. For example, 3 725 999 ms gives 01:02:05; hours go past 24 uncapped.
        val seconds = millis / 1000
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}
