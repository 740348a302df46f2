package app.display

import android.app.Activity
import com.norneno.data.pref.ThemePref
import p1.ContextUtils
import p1.toCssColor

/**
 * Records the colour that the loaded settings give the screens; when it differs from the one they
 * were built with, ThemePref's listeners rebuild them.
 */
object ThemeApplier {

    /**
     * The accent colour is handed to ThemePref as a CSS colour string.
     */
    fun applyTo(activity: Activity) = ThemePref.setTheme(ContextUtils.getAccentColor(activity).toCssColor())
}
