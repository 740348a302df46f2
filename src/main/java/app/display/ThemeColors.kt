package app.display

import android.content.Context
import androidx.core.graphics.ColorUtils
import com.NorneNo.Spb1000Obedov.R
import p1.ContextUtils

/** The theme's colours as the screens were built with them; [reset] when the theme changes. */
object ThemeColors {

    /**
     * Read once, then kept until reset(), even when a later context has another theme.
     */
    private var background: Int? = null

    fun backgroundColor(context: Context): Int =
        background ?: ContextUtils.getBackgroundColor(context).also { background = it }

    /** The screens' look: DARK on a dark background, else LIGHT (BRIGHT and BLUE: coloured themes). */
    enum class Mode { LIGHT, BRIGHT, BLUE, DARK }

    fun getThemeMode(context: Context): Mode =
        if (ColorUtils.calculateLuminance(backgroundColor(context)) < 0.5) Mode.DARK else Mode.LIGHT

    /** The fill of a control that is not chosen (a category chip). */
    fun getColorDefault(context: Context): Int = ContextUtils.getAttrColor(context, R.attr.colorParameterBackground)

    /** The third surface level: the background shaded towards the text (chat labels, the client's bubbles). */
    fun levelThree(context: Context): Int =
        ColorUtils.blendARGB(backgroundColor(context), ContextUtils.getAttrColor(context, R.attr.colorMainText), 0.12f)

    fun reset() {
        background = null
    }
}
