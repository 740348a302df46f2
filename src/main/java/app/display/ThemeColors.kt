package app.display

import android.content.Context
import p1.ContextUtils

/** The theme's colours as the screens were built with them; [reset] when the theme changes. */
object ThemeColors {

    private var background: Int? = null

    fun backgroundColor(context: Context): Int =
        background ?: ContextUtils.getBackgroundColor(context).also { background = it }

    fun reset() {
        background = null
    }
}
