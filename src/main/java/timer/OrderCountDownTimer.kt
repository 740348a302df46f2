package timer

import android.os.CountDownTimer
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.history.OrderStatus
import com.norneno.domain.managers.StatusOrderManager
import formatting.TimerTextFormatter

/**
 * Counts an order down to its ready time: each second the tick listener gets the remaining time
 * ("HH:mm:ss") and whether the order is canceled; the finish listener is called at zero.
 */
class OrderCountDownTimer(private val order: Order) : CountdownTimer() {

    private var onTick: ((time: String, canceled: Boolean) -> Unit)? = null
    private var onFinish: (() -> Unit)? = null
    private var timer: CountDownTimer? = null

    fun setOnTickListener(listener: (time: String, canceled: Boolean) -> Unit) {
        onTick = listener
    }

    fun setOnFinishListener(listener: () -> Unit) {
        onFinish = listener
    }

    fun start() {
        // Any earlier countdown is cancelled first, so calling start again never leaves two timers
        // feeding the same listeners.
        timer?.cancel()
        // The canceled flag is read once, here; a later status change reaches the tick listener
        // only after start is called again.
        val canceled = StatusOrderManager.getOrderStatus(order) == OrderStatus.STATUS_CANCELED
        timer = object : CountDownTimer(getRemainingTime(order), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                onTick?.invoke(TimerTextFormatter.format(millisUntilFinished), canceled)
            }

            override fun onFinish() {
                // The last regular tick comes before zero, so zero is sent here, before the finish
                // listener runs.
                onTick?.invoke(TimerTextFormatter.format(0), canceled)
                onFinish?.invoke()
            }
        }.start()
    }

    fun cancel() {
        timer?.cancel()
    }

    companion object {
        /** Milliseconds until the order is ready; 0 when it has no countdown or it has run out. */
        fun getRemainingTime(order: Order) = calculator.calculate(order)
    }
}
