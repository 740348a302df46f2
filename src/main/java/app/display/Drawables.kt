package app.display

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import androidx.annotation.ColorInt

object DrawableTintUtils {

    enum class TintMode(val mode: PorterDuff.Mode) {
        /** The colour replaces the drawable's pixels. */
        SRC(PorterDuff.Mode.SRC),
        /** The colour fills the drawable's shape (its alpha). */
        SRC_IN(PorterDuff.Mode.SRC_IN)
    }

    /**
     * Tints this view's copy of [drawable]; other users of the same resource keep their colour.
     */
    fun tint(drawable: Drawable?, @ColorInt color: Int, mode: TintMode) {
        drawable?.mutate()?.colorFilter = PorterDuffColorFilter(color, mode.mode)
    }
}

object BackgroundDrawableFactory {

    fun createRoundedDrawable(@ColorInt color: Int, radius: Float): Drawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
    }

    /**
     * [color], or [selectedColor] while the view is selected.
     */
    fun createSelectableBackground(context: Context, radius: Float, @ColorInt color: Int, @ColorInt selectedColor: Int): Drawable =
        StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_selected), createRoundedDrawable(selectedColor, radius))
            addState(intArrayOf(), createRoundedDrawable(color, radius))
        }
}
