/*
 * Draws a card in code. init sets a rounded white drawable as the background, an elevation and a
 * black shadow, and the padding and shadow colour can be changed afterwards.
 */
package com.norneno.presentation.base.view.shadowRoundedView

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import com.NorneNo.Spb1000Obedov.R
import p1.getColorCompat

/**
 * A card: rounded, white, raised by an elevation shadow.
 */
open class ShadowRoundedView(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // The shadow follows the outline Android takes from this background's shape, so the shadow
        // has rounded corners too.
        background = GradientDrawable().apply {
            cornerRadius = resources.getDimension(R.dimen.main_radius)
            setColor(context.getColorCompat(R.color.white))
        }
        elevation = resources.getDimension(R.dimen.card_elevation)
        setShadowColor(Color.BLACK)
    }

    /** The space between the card's edge and its content. */
    fun setInnerPadding(left: Int, top: Int, right: Int, bottom: Int) = setPadding(left, top, right, bottom)

    /**
     * Both the ambient and the spot shadow take the colour.
     */
    fun setShadowColor(@ColorInt color: Int) {
        outlineAmbientShadowColor = color
        outlineSpotShadowColor = color
    }
}
