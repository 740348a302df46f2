package utils

import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * Uses the system density: 16 dp at density 2.5 gives 40 px, rounded to the nearest pixel.
 */
object DisplayUtils {
    /** The room (px) a screen keeps at the bottom for [padding] dp of its own content. */
    fun getBottomOffset(padding: Int): Int = (padding * Resources.getSystem().displayMetrics.density).roundToInt()
}
