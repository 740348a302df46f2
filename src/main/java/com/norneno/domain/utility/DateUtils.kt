package com.norneno.domain.utility

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object DateUtils {

    /** A date the server sends as "yyyy-MM-dd" (a birthday); today when there is none or it does not parse. */
    fun formatBirthdayServerData(date: String?): Calendar = Calendar.getInstance().apply {
        // A null date throws at "!!" and is caught like a parse error, so the calendar stays at
        // now.
        runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date!!) }.getOrNull()?.let { time = it }
    }
}
