package h1

import android.content.Context
import android.os.Vibrator
import com.norneno.domain.App

/** A short tap of the vibration motor, as a touch's feedback. */
object HapticHelper {

    /**
     * Uses the deprecated vibrate(long); with no vibrator service nothing happens.
     */
    @Suppress("DEPRECATION")
    fun performTap() {
        (App.instance.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrate(TAP_MS)
    }

    private const val TAP_MS = 15L
}
