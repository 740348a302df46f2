/*
 * Rotates an icon between 0 degrees (collapsed) and 90 degrees (expanded). animateArrow eases
 * between the two angles, and setRotationArrow jumps straight to one, which suits restoring state
 * without motion.
 */
package com.norneno.presentation.base.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.base.BaseImageView
import p1.getAttrColor

class ArrowView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseImageView(context, attrs, defStyleAttr) {

    init {
        // MULTIPLY tints the drawable with the theme's colorIcon, which is resolved once at
        // construction.
        colorFilter = PorterDuffColorFilter(
            context.getAttrColor(R.attr.colorIcon), PorterDuff.Mode.MULTIPLY
        )
    }

    private fun startRotationAnimation(isExpanded: Boolean) {
        // The animation always starts at the opposite fixed angle, whatever the current rotation
        // is. For example, expanding runs from 0 to 90 over 300 ms.
        val animator =
            ValueAnimator.ofFloat(if (isExpanded) 0F else 90F, if (isExpanded) 90F else 0F)
        animator.addUpdateListener { rotation = it.animatedValue as Float }
        animator.duration = 300
        animator.start()
    }

    fun animateArrow(isExpanded: Boolean) {
        startRotationAnimation(isExpanded)
    }

    fun setRotationArrow(isExpanded: Boolean) {
        rotation = if (isExpanded) 90F else 0F
    }

}
