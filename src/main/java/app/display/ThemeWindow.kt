package app.display

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat

/** Lays the activity out under the status bar, whose colour its own status bar view then gives. */
object ThemeWindow {

    fun applyTo(activity: Activity) {
        // Content draws under the system bars, so views must pad for the insets themselves.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        activity.window.statusBarColor = Color.TRANSPARENT
    }
}
