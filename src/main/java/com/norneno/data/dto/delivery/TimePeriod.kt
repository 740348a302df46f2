package com.norneno.data.dto.delivery

/** A day's working hours, "HH:mm" to "HH:mm"; no hours is a day off. */
class TimePeriod(val from: String? = null, val to: String? = null) {
    /**
     * Midnight to midnight, written either as 24:00 or as 23:59.
     */
    fun isAllDay() = from == "00:00" && (to == "24:00" || to == "23:59")

    override fun toString() = if (from.isNullOrEmpty() || to.isNullOrEmpty()) "-" else "$from - $to"
}
