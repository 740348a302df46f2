package timer

import com.norneno.data.dto.history.Order

/** Counts down to a moment; [calculator] tells how long an order still takes. */
open class CountdownTimer {

    companion object {
        /**
         * One shared calculator; it keeps no state.
         */
        val calculator = Calculator()
    }

    class Calculator {
        /**
         * Milliseconds until the order is ready: the countdown's start plus the order's minutes to
         * done, less now; 0 when the order has no countdown or it has run out.
         */
        fun calculate(order: Order): Long {
            val start = order.timestampCountdown ?: return 0
            val minutes = order.minutesToDone ?: return 0
            // Start 1 000 000 ms, 15 minutes, now 1 600 000 ms: 300 000 ms left. Never below 0.
            return maxOf(start + minutes * 60_000L - System.currentTimeMillis(), 0)
        }
    }
}
