package animation

import android.animation.ValueAnimator
import android.widget.TextView
import androidx.core.animation.doOnEnd
import com.norneno.data.dto.cart.CartItem
import com.norneno.presentation.base.view.costView.CostTextView
import com.norneno.presentation.base.view.costView.CostView
import utils.formatAmount
import kotlin.math.roundToLong

/** Counts a shown number up or down to its new value. */
object CostAnimationHelper {

    /**
     * Each count runs for 400 ms.
     */
    private const val DURATION = 400L

    /**
     * Animates [view] from the cost it shows (its cost tag) to [newCost], then calls [onEnd]; the
     * view's cost tag holds [newCost] at the end.
     */
    fun animateCost(view: CostView, newCost: Double, onEnd: (() -> Unit)? = null) {
        // With no cost tag the count starts from 0.
        animate(view.getCostTag() as? Double ?: 0.0, newCost, onEnd) { view.setCost(it) }
    }

    fun animateCost(view: CostView, newCost: Float) = animateCost(view, newCost.toDouble())

    /** A basket line: "count × [cost] = total", the total counted to [totalCost]; the animator, to cancel it. */
    fun animateCost(view: CostTextView, cost: Double, totalCost: Double, cartItem: CartItem): ValueAnimator =
        animate(view.getCostTag() as? Double ?: totalCost, totalCost) { view.setCost(cost, cartItem.count, it) }

    /** Bonuses in [view]'s pattern, counted to [value]. */
    fun animateBonusCost(view: CostTextView, value: Double) {
        animate(view.getCostTag() as? Double ?: 0.0, value) { view.setBonusCost(it) }
    }

    /** Counts [view] to [value], each step written by [formatter] (the step's value and [value]). */
    fun animateWithFormatter(view: CostTextView, value: Float, formatter: (Float, Float) -> CharSequence) {
        // The tag follows every step, so a later animation starts from the value on screen.
        animate(view.getCostTag() as? Double ?: 0.0, value.toDouble()) {
            view.setCostTag(it)
            view.text = formatter(it.toFloat(), value)
        }
    }

    /** Counts a plain number (grams, kcal) in [view] up from 0 to [value]. */
    fun setCost(view: TextView, value: Double) {
        // Always counts up from 0, in rounded whole steps. The end shows the formatAmount form of
        // the value.
        ValueAnimator.ofFloat(0f, value.toFloat()).apply {
            duration = DURATION
            addUpdateListener { view.text = ((it.animatedValue as Float).roundToLong()).toString() }
            doOnEnd { view.text = value.formatAmount() }
        }.start()
    }

    /** Shows each step from [from] to [to] with [show], [to] itself last. */
    private fun animate(from: Double, to: Double, onEnd: (() -> Unit)? = null, show: (Double) -> Unit) =
        ValueAnimator.ofFloat(from.toFloat(), to.toFloat()).apply {
            duration = DURATION
            addUpdateListener { show((it.animatedValue as Float).toDouble()) }
            // The last step shows [to] exactly, because the animator runs in Float: 1234567.89
            // becomes 1234567.875.
            doOnEnd {
                show(to)
                onEnd?.invoke()
            }
        }.also { it.start() }
}
