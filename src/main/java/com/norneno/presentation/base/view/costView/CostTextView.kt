/*
 * Each setter stores a number in the view's tag through CostView's setCost, then formats the text
 * into the pattern. The tag and the text can hold different amounts, as in the count line.
 */
package com.norneno.presentation.base.view.costView

import android.content.Context
import android.util.AttributeSet
import com.norneno.presentation.base.view.base.BaseTextView
import utils.formatBonuses
import utils.formatPrice
import utils.toMoneyFormat

/**
 * A price in the location's money format, inside an optional pattern whose "%s" takes it.
 */
class CostTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : BaseTextView(context, attrs), CostView {

    /**
     * Set it before a cost, because setStringPattern does not redraw text already shown.
     */
    private var pattern = "%s"

    override fun getCostTag(): Any? = tag

    override fun setCostTag(tag: Any?) {
        this.tag = tag
    }

    fun setStringPattern(pattern: String) {
        this.pattern = pattern
    }

    override fun setCost(cost: Double) {
        super.setCost(cost)
        text = String.format(pattern, formatPrice(cost))
    }

    /**
     * With [count] and [totalCost]: "2 × 150 ₽ = 300 ₽".
     */
    fun setCost(cost: Double, count: Int?, totalCost: Double? = null) {
        // If either the count or the total is missing, only the single cost is shown. With both,
        // the tag holds the total, not the unit cost.
        if (count == null || totalCost == null) return setCost(cost)
        super.setCost(totalCost)
        text = String.format(pattern, "$count × ${formatPrice(cost)} = ${formatPrice(totalCost)}")
    }

    /** Bonuses, in the pattern that names their currency. */
    fun setBonusCost(bonuses: Double) {
        // The tag takes the bonus amount, just as it would a price.
        super.setCost(bonuses)
        text = String.format(pattern, bonuses.formatBonuses())
    }

    fun setCostWithoutRounding(cost: Double) {
        super.setCost(cost)
        text = String.format(pattern, cost.toMoneyFormat(rounded = false))
    }

    /**
     * oldValue is ignored, so the new cost is set at once with no animation from the old one.
     */
    override fun updateCost(newCost: Double, oldValue: Int?) = setCost(newCost)
}
