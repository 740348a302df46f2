package app.display

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import androidx.annotation.ColorInt
import com.NorneNo.Spb1000Obedov.R
import p1.ContextUtils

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
        // mutate() gives this drawable its own state, so the filter doesn't reach other users of
        // the resource. A null drawable is left alone.
        drawable?.mutate()?.colorFilter = PorterDuffColorFilter(color, mode.mode)
    }

    /** Fills this view's copy of [drawable] (a shape) with the gradient of [colors]; another drawable takes the first. */
    fun tint(drawable: Drawable?, colors: IntArray, mode: TintMode) {
        // A null or non-gradient drawable takes the first colour. An empty [colors] then throws
        // NoSuchElementException.
        val shape = drawable?.mutate() as? GradientDrawable ?: return tint(drawable, colors.first(), mode)
        // Clears any tint list, which would otherwise cover the gradient.
        shape.setTintList(null)
        shape.colors = colors
    }
}

object BackgroundDrawableFactory {

    fun createRoundedDrawable(@ColorInt color: Int, radius: Float): Drawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
    }

    private fun radius(context: Context) = context.resources.getDimension(R.dimen.main_radius)

    /** A rounded panel in the background colour. */
    fun createBackground(context: Context): Drawable =
        createRoundedDrawable(ContextUtils.getBackgroundColor(context), radius(context))

    /** A rounded panel behind an image that may not fill it. */
    fun createImageBackground(context: Context): Drawable =
        createRoundedDrawable(ContextUtils.getAttrColor(context, R.attr.colorParameterBackground), radius(context))

    /** A rounded outline in [color]. */
    fun createOutlineBackground(context: Context, @ColorInt color: Int): Drawable = GradientDrawable().apply {
        cornerRadius = radius(context)
        // A 1 dp stroke with no fill colour set.
        setStroke(ContextUtils.dpToPx(context, 1), color)
    }

    /** A text field's rounded border. */
    fun createBorderedBackground(context: Context): Drawable =
        createOutlineBackground(context, ContextUtils.getAttrColor(context, R.attr.colorEmptyIconMainAlpha))

    /** A choice button in [color]: outlined ([strokeWidth] pixels), filled while selected. */
    fun createRoundedBackground(context: Context, @ColorInt color: Int, strokeWidth: Int): Drawable = StateListDrawable().apply {
        // StateListDrawable takes the first state that matches, so the empty state set must be
        // added last.
        addState(intArrayOf(android.R.attr.state_selected), createRoundedDrawable(color, radius(context)))
        addState(intArrayOf(), GradientDrawable().apply {
            cornerRadius = radius(context)
            setStroke(strokeWidth, color)
        })
    }

    /**
     * [color], or [selectedColor] while the view is selected.
     */
    fun createSelectableBackground(context: Context, radius: Float, @ColorInt color: Int, @ColorInt selectedColor: Int): Drawable =
        StateListDrawable().apply {
            // The selected state goes first for the same reason: the empty set matches every
            // state.
            addState(intArrayOf(android.R.attr.state_selected), createRoundedDrawable(selectedColor, radius))
            addState(intArrayOf(), createRoundedDrawable(color, radius))
        }
}
