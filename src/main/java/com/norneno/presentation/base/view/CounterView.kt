/*
 * Plus/minus quantity control. It inflates one layout that holds both a horizontal and a vertical
 * variant, shows only the one matching the LinearLayout orientation, and wires that variant's
 * buttons and text into shared fields. Taps never change the count here; they are reported to the
 * listener, and the count changes only when a caller assigns count, which refreshes the text and
 * the capped indicator. In horizontal mode the buttons can be swapped for a basket control, whose
 * tap also reports a plus.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.base.BaseImageView
import com.norneno.presentation.base.view.base.BaseTextView
import app.display.BackgroundDrawableFactory
import extensions.bindView
import p1.getAttrColor
import p1.getMainColor
import extensions.hide
import p1.isLayoutRtl
import p1.playClickFeedback
import extensions.setVisible

class CounterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Plus and basket taps are ignored at or above this value, and the indicator never shows
         * more than it.
         */
        private const val MAX_COUNT = 99
    }

    private val counterCountHorizontal by bindView<BaseTextView>(R.id.counterCountHorizontal)
    private val counterCountVertical by bindView<BaseTextView>(R.id.counterCountVertical)

    private val counterGroupHorizontalLinear by bindView<LinearLayout>(R.id.counterGroupHorizontalLinear)
    private val counterBasket by bindView<FrameLayout>(R.id.counterBasket)
    private val counterBasketText by bindView<BaseTextView>(R.id.counterBasketText)
    private val counterBasketPlus by bindView<CardView>(R.id.counterBasketPlus)
    private val counterBasketImagePlus by bindView<BaseImageView>(R.id.counterBasketImagePlus)

    private val counterGroupHorizontal by bindView<RelativeLayout>(R.id.counterGroupHorizontal)
    private val counterGroupVertical by bindView<LinearLayout>(R.id.counterGroupVertical)

    private val counterPlusHorizontalContainer by bindView<CardView>(R.id.counterPlusHorizontalContainer)
    private val counterPlusHorizontal by bindView<BaseImageView>(R.id.counterPlusHorizontal)

    private val counterMinusHorizontalContainer by bindView<CardView>(R.id.counterMinusHorizontalContainer)
    private val counterMinusHorizontal by bindView<BaseImageView>(R.id.counterMinusHorizontal)

    private val counterPlusVerticalContainer by bindView<CardView>(R.id.counterPlusVerticalContainer)
    private val counterPlusVertical by bindView<BaseImageView>(R.id.counterPlusVertical)

    private val counterMinusVerticalContainer by bindView<CardView>(R.id.counterMinusVerticalContainer)
    private val counterMinusVertical by bindView<BaseImageView>(R.id.counterMinusVertical)

    private val indicator by bindView<IndicatorCounterView>(R.id.indicator)

    /**
     * These point at either the horizontal or the vertical views, chosen once in init, so later
     * code never checks orientation.
     */
    private val plusContainer: View
    private val minusContainer: View
    private val countText: TextView
    private var basketShown = false

    var listener: CounterListener? = null
    private var pressFeedback = true

    /**
     * The text shows the value as is, while the indicator is capped. For example, 150 shows "150"
     * in the text and 99 in the indicator.
     */
    var count: Int = 0
        set(value) {
            field = value
            countText.text = value.toString()
            setIndicatorCount(value)
        }

    init {

        View.inflate(context, R.layout.custom_counter_layout, this)

        // orientation is already known here, because the LinearLayout constructor reads it from
        // the XML attributes before this init runs.
        counterGroupHorizontal.setVisible(orientation == HORIZONTAL)
        counterGroupVertical.setVisible(orientation == VERTICAL)

        // Both branches assign all three vals and return the matching icon pair for tinting.
        val (plusIcon, minusIcon) = if (orientation == HORIZONTAL) {
            plusContainer = counterPlusHorizontalContainer
            minusContainer = counterMinusHorizontalContainer
            countText = counterCountHorizontal
            counterPlusHorizontal to counterMinusHorizontal
        } else {
            plusContainer = counterPlusVerticalContainer
            minusContainer = counterMinusVerticalContainer
            countText = counterCountVertical
            counterPlusVertical to counterMinusVertical
        }
        val colorButtonText = context.getAttrColor(R.attr.colorButtonText)
        plusIcon.setColorFilter(colorButtonText, PorterDuff.Mode.MULTIPLY)
        minusIcon.setColorFilter(colorButtonText, PorterDuff.Mode.MULTIPLY)
        plusContainer.background =
            BackgroundDrawableFactory.createRoundedDrawable(context.getMainColor(), 100f)
        minusContainer.background =
            BackgroundDrawableFactory.createRoundedDrawable(context.getMainColor(), 100f)

        plusContainer.setOnClickListener {
            if (pressFeedback) {
                it.playClickFeedback()
            }
            // At 99 the tap still plays feedback, but no onPlus is sent.
            if (count < MAX_COUNT) {
                listener?.onPlus()
            }
        }
        minusContainer.setOnClickListener {
            if (pressFeedback) {
                it.playClickFeedback()
            }
            // The minus tap is forwarded for any count, zero included.
            listener?.onMinus()
        }
        // Left-to-right layouts show the basket label text. Right-to-left layouts show the plus
        // badge instead, and the indicator only while the count is positive.
        counterBasketText.setVisible(!isRtl())
        counterBasketPlus.setVisible(isRtl())
        indicator.setVisible(isRtl() && count > 0)
        counterBasketPlus.background =
            BackgroundDrawableFactory.createRoundedDrawable(context.getMainColor(), 100f)
        counterBasketImagePlus.setColorFilter(colorButtonText, PorterDuff.Mode.MULTIPLY)
    }

    fun setPlusEnabled(enable: Boolean) {
        // A disabled button is dimmed to 40% alpha and stops taking clicks.
        plusContainer.alpha = if (enable) 1.0f else 0.4f
        plusContainer.isEnabled = enable
    }

    fun setMinusEnabled(enable: Boolean) {
        minusContainer.alpha = if (enable) 1.0f else 0.4f
        minusContainer.isEnabled = enable
        countText.alpha = if (enable) 1.0f else 0.4f
    }

    /**
     * Uses the same MAX_COUNT guard as the plus button, but plays no click feedback.
     */
    private fun onBasketClicked(counter: CounterView, v: View) {
        if (counter.count < MAX_COUNT) {
            counter.listener?.onPlus()
        }
    }

    private fun isRtl() = context.isLayoutRtl()

    fun hideIndicator() {
        // INVISIBLE keeps the indicator's space, so the layout does not shift.
        indicator.visibility = View.INVISIBLE
    }

    fun showIndicator() {
        indicator.visibility = View.VISIBLE
    }

    private fun setIndicatorCount(count: Int) {
        // For example, count 120 sets the indicator to 99, and count 5 sets it to 5.
        if (count < MAX_COUNT) {
            indicator.setCount(count)
        } else {
            indicator.setCount(MAX_COUNT)
        }
    }

    fun setBasketVisible(show: Boolean) {
        // Vertical counters have no basket mode, so the call returns and basketShown is left
        // unchanged.
        if (orientation != HORIZONTAL) return
        basketShown = show

        if (orientation == HORIZONTAL && basketShown) {
            // The button group keeps its space in left-to-right layouts and is removed from layout
            // in right-to-left ones.
            counterGroupHorizontalLinear.visibility = if (isRtl()) View.GONE else View.INVISIBLE
            counterBasket.setVisible()
            // The click listener is set again on each call that shows the basket, replacing the
            // previous one.
            counterBasket.setOnClickListener { onBasketClicked(this, it) }
        } else {
            counterGroupHorizontalLinear.setVisible()
            counterBasket.hide()
        }
    }

    interface CounterListener {
        fun onPlus()
        fun onMinus()
    }
}
