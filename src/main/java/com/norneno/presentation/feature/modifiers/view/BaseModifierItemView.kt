/*
 * Base for a modifier row view that shows a modifier's name, its price for the food's chosen
 * parameter and a struck-through old price. Subclasses build their own controls in initViews,
 * which runs once after inflation. They fill those controls in onBindData, which bind calls after
 * it stores the listener, category and modifier. The lateinit modifier and categoryModifiers are
 * set only by bind, so subclass code that reads them must run after the first bind.
 */
package com.norneno.presentation.feature.modifiers.view

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.foods.CategoryModifiers
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.Modifier
import com.norneno.presentation.base.view.costView.CostTextView
import com.norneno.presentation.base.view.shadowRoundedView.ShadowRoundedView
import extensions.bindView
import p1.ResourceStrings.getString
import extensions.setVisible

abstract class BaseModifierItemView(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int
) : ShadowRoundedView(context, attrs, defStyleAttr) {

    protected val nameTextView by bindView<TextView>(R.id.modifiers_name)
    private val costTextView by bindView<CostTextView>(R.id.modifiers_cost)
    private val oldCostTextView by bindView<CostTextView>(R.id.modifiers_old_cost)
    val divider by bindView<View>(R.id.modifier_divider)


    protected lateinit var modifier: Modifier
    protected lateinit var categoryModifiers: CategoryModifiers

    var listener: ModifierListener? = null
    var notifyListener: (() -> Unit)? = null

    protected abstract fun initViews()

    abstract fun onBindData()

    override fun onFinishInflate() {
        super.onFinishInflate()
        initViews()
        // The strike-through flag is ORed into the existing paint flags, so the old price is
        // crossed out and the flags already on the paint are kept.
        oldCostTextView.paintFlags = oldCostTextView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
    }

    fun bind(food: Food, categoryModifiers: CategoryModifiers, modifier: Modifier, listener: ModifierListener) {
        this.listener = listener
        this.categoryModifiers = categoryModifiers
        this.modifier = modifier

        nameTextView.text = modifier.name

        updatePrices(food, modifier)
        // onBindData runs last, so subclasses see the new modifier, category and listener and can
        // change the texts set above.
        onBindData()
    }

    private fun updatePrices(food: Food, modifier: Modifier) {
        val cost = modifier.getCalculatedPrice(food.chosenParameter)
        val oldCost = modifier.calculatedOldPrice

        when {
            // A zero or negative price shows the free label instead of an amount. For example,
            // cost 0 with an old price of 150 shows the free label next to a crossed-out 150.
            cost <= 0 -> costTextView.text = getString(R.string.general_free)
            else -> costTextView.setCost(cost)
        }
        // The old price is shown only when it is higher than the current price, but its text is
        // written even while it is hidden.
        oldCostTextView.setVisible(oldCost > cost)
        oldCostTextView.setCost(oldCost)
    }

    fun hideCosts() {
        costTextView.setVisible(false)
        oldCostTextView.setVisible(false)
    }

    /**
     * Only the current price text is replaced and its visibility is left as it is, so after
     * hideCosts the free label stays hidden.
     */
    fun showFreePrice() {
        costTextView.text = getString(R.string.general_free)
        oldCostTextView.setVisible(false)
    }


    interface ModifierListener {
        fun onModifierClick(modifier: Modifier)

        fun onModifierAddClick(
            categoryModifiers: CategoryModifiers, modifier: Modifier, callback: (() -> Unit)?
        )

        fun onModifierRemoveClick(
            modifier: Modifier, callback: (() -> Unit)?
        )
    }
}
