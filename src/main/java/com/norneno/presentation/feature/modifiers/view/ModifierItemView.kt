/*
 * Renders one modifier row with a plus/minus counter, so the same modifier can be added several
 * times up to a limit shared by its category. Taps on the row, the counter and the kcal badge are
 * all forwarded to the inherited listener together with modifier, categoryModifiers and
 * notifyListener. onBindData then sets the counter's value and button states from
 * ModifiersManager.
 */
package com.norneno.presentation.feature.modifiers.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import com.NorneNo.Spb1000Obedov.R
import com.norneno.domain.managers.ModifiersManager
import com.norneno.presentation.base.view.CounterView
import com.norneno.presentation.base.view.base.BaseImageView
import extensions.bindView
import p1.dpToPx as dp
import p1.getAttrColor as getColorFromAttr
import p1.getMainColor
import utils.setRoundedBackground

class ModifierItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseModifierItemView(context, attrs, defStyleAttr) {

    private val counterView: CounterView by bindView(R.id.modifier_item_add)
    private val modifiersKcalView: BaseImageView by bindView(R.id.modifiers_kcal_view)
    private val backgroundColor = context.getColorFromAttr(R.attr.colorBackground)

    private fun removeModifier() {
        listener?.onModifierRemoveClick(modifier, notifyListener)
    }

    private fun addModifier() {
        listener?.onModifierAddClick(categoryModifiers, modifier, notifyListener)
    }

    override fun initViews() {
        setOnClickListener(::onItemClick)
        counterView.listener = object : CounterView.CounterListener {
            override fun onMinus() {
                onCounterMinus()
            }

            override fun onPlus() {
                onCounterPlus()
            }
        }
        modifiersKcalView.setRoundedBackground(context.dp(360), context.dp(8), color = context.getMainColor())
        modifiersKcalView.setImageResource(R.drawable.ic_kcal)
        modifiersKcalView.setColorFilter(Color.WHITE)
        modifiersKcalView.setOnClickListener(::onKcalClick)
    }

    /**
     * A row tap only toggles between zero and one. At count 0 it adds, at count 1 it removes, and
     * at 2 or more it does nothing, so larger amounts change only through the counter buttons.
     */
    private fun onItemClick(item: View) {
        if (counterView.count == 0) {
            addModifier()
        } else if (counterView.count == 1) {
            removeModifier()
        }
    }

    private fun onCounterMinus() {
        removeModifier()
    }

    private fun onCounterPlus() {
        addModifier()
    }

    private fun onKcalClick(item: View) {
        listener?.onModifierClick(modifier)
    }

    override fun onBindData() {
        // Plus stays enabled while the category total is below its maximum. For example, with a
        // max of 3, two chosen enables it and three chosen disables it. Minus depends only on this
        // modifier's own count.
        val modifiersMaxCount = ModifiersManager.getMaxModifiersCount(categoryModifiers)
        val modifiersCount = ModifiersManager.getModifiersCount(categoryModifiers)

        counterView.setPlusEnabled(modifiersCount < modifiersMaxCount)
        counterView.setMinusEnabled(modifier.count > 0)
        counterView.count = modifier.count
        // The kcal badge appears only when the modifier has macro data to show.
        modifiersKcalView.visibility = if (modifier.ifMacros().not()) GONE else VISIBLE

    }
}
