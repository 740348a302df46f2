/*
 * Wraps an Android CountDownTimer that ticks every second until date and passes each tick as text
 * to the tick listener, then calls the finish listener. Prefix and listeners should be set before
 * start, which reads them on each tick.
 */
package timer

import android.os.CountDownTimer
import java.util.Date

/** Counts down to [date] every second, as "<prefix> HH:mm:ss". */
class DateCountdownTimer(private val date: Date) {

    private var prefix = ""
    private var tickListener: ((String) -> Unit)? = null
    private var finishListener: (() -> Unit)? = null
    private var timer: CountDownTimer? = null

    fun setPrefix(prefix: String) {
        this.prefix = prefix
    }

    fun setOnTick(listener: (String) -> Unit) {
        tickListener = listener
    }

    fun setOnFinish(listener: () -> Unit) {
        finishListener = listener
    }

    fun start() {
        // The previous timer is canceled first, so only one counts at a time.
        cancel()
        // The length is measured from now, so a date already past finishes at once.
        timer = object : CountDownTimer(date.time - System.currentTimeMillis(), 1000) {
            override fun onTick(left: Long) {
                val seconds = left / 1000
                // 3 725 000 ms left is 3725 s, shown as "01:02:05"; hours are not capped at 24.
                tickListener?.invoke(String.format("%s %02d:%02d:%02d", prefix, seconds / 3600, seconds / 60 % 60, seconds % 60))
            }

            override fun onFinish() {
                finishListener?.invoke()
            }
        }.start()
    }

    fun cancel() {
        timer?.cancel()
    }
}
