package animation

import android.animation.ValueAnimator
import android.widget.TextView
import androidx.core.animation.doOnEnd
import com.norneno.presentation.base.view.costView.CostView
import utils.formatAmount
import kotlin.math.roundToLong

/** Counts a shown number up or down to its new value. */
object CostAnimationHelper {

    private const val DURATION = 400L

    /**
     * Animates [view] from the cost it shows (its cost tag) to [newCost], then calls [onEnd]; the
     * view's cost tag holds [newCost] at the end.
     */
    fun animateCost(view: CostView, newCost: Double, onEnd: (() -> Unit)? = null) {
        val from = view.getCostTag() as? Double ?: 0.0
        ValueAnimator.ofFloat(from.toFloat(), newCost.toFloat()).apply {
            duration = DURATION
            addUpdateListener { view.setCost((it.animatedValue as Float).toDouble()) }
            doOnEnd {
                view.setCost(newCost)
                onEnd?.invoke()
            }
        }.start()
    }

    /** Counts a plain number (grams, kcal) in [view] up from 0 to [value]. */
    fun setCost(view: TextView, value: Double) {
        ValueAnimator.ofFloat(0f, value.toFloat()).apply {
            duration = DURATION
            addUpdateListener { view.text = ((it.animatedValue as Float).roundToLong()).toString() }
            doOnEnd { view.text = value.formatAmount() }
        }.start()
    }
}
