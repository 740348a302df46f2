package utils

import android.view.View
import androidx.annotation.ColorInt
import app.display.BackgroundDrawableFactory

/**
 * A rounded background in [color], with [padding] on every side.
 */
fun View.setRoundedBackground(radius: Int, padding: Int, @ColorInt color: Int) {
    // The radius is in pixels.
    background = BackgroundDrawableFactory.createRoundedDrawable(color, radius.toFloat())
    // This replaces any earlier padding on all four sides.
    setPadding(padding, padding, padding, padding)
}
