package utils

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.Interpolator
import p1.setViewHeight

/**
 * Animates the view's height from [from] to [to] pixels; started, and returned for listeners.
 */
fun View.animateHeight(from: Int, to: Int, interpolator: Interpolator, duration: Long): ValueAnimator =
    ValueAnimator.ofInt(from, to).apply {
        this.interpolator = interpolator
        this.duration = duration
        // Each frame sets the height through setViewHeight, so the layout follows the animation.
        addUpdateListener { setViewHeight(it.animatedValue as Int) }
        start()
    }

/**
 * Starts from the current height: a view that is not laid out yet has height 0, so nothing moves.
 */
fun View.animateCollapse(interpolator: Interpolator, duration: Long): ValueAnimator =
    animateHeight(height, 0, interpolator, duration)
