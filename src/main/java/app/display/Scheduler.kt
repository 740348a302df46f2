package app.display

object Scheduler {

    /** Splits an interval in seconds into whole days, hours, minutes and seconds. */
    fun splitSeconds(seconds: Long, callback: (days: Int, hours: Int, minutes: Int, seconds: Int) -> Unit) {
        // 90061 seconds is 1 day, 1 hour, 1 minute and 1 second.
        callback((seconds / 86400).toInt(), (seconds % 86400 / 3600).toInt(), (seconds % 3600 / 60).toInt(), (seconds % 60).toInt())
    }
}
