/*
 * Renders a modifier row as a checkbox that toggles independently. onBindData derives the checked
 * state and the checkbox opacity from the modifier's count. A row tap flips that state locally,
 * then asks the inherited listener to add or remove the modifier. The kcal badge reports the
 * modifier through onModifierClick.
 */
package com.norneno.presentation.feature.modifiers.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.CheckView
import com.norneno.presentation.base.view.base.BaseImageView
import extensions.bindView
import p1.dpToPx as dp
import p1.getMainColor
import utils.setRoundedBackground
import p1.playClickFeedback as showClick

class TypeOneAllModifierItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseModifierItemView(context, attrs, defStyleAttr) {

    private val selectedView: CheckView by bindView(R.id.checkbox_choose_modifier)
    private val modifierKcalView: BaseImageView by bindView(R.id.modifier_kcal_view)

    override fun onBindData() {
        val count = modifier.count
        // An unselected checkbox is drawn at 40% opacity.
        selectedView.alpha = if (modifier.count > 0) 1f else 0.4f
        updateSelection(count != 0)
        with(modifierKcalView) { visibility = if (modifier.ifMacros()) VISIBLE else GONE }
    }

    private fun updateSelection(enable: Boolean) {
        isSelected = enable
        selectedView.isSelected = enable
    }

    override fun initViews() {
        setOnClickListener(::onItemClick)
        modifierKcalView.setRoundedBackground(context.dp(360), context.dp(8), color = context.getMainColor())
        modifierKcalView.setImageResource(R.drawable.ic_kcal)
        modifierKcalView.setColorFilter(Color.WHITE)
        modifierKcalView.setOnClickListener(::onKcalClick)
    }

    /**
     * item is this row, because the handler is registered on it. So item.isSelected already holds
     * the value just flipped by updateSelection, and that value decides between add and remove.
     */
    private fun onItemClick(item: View) {
        selectedView.showClick()
        updateSelection(!isSelected)
        dispatchSelection(item.isSelected)
    }

    private fun dispatchSelection(isChecked: Boolean) {
        when {
            isChecked -> listener?.onModifierAddClick(categoryModifiers, modifier, notifyListener)
            else -> listener?.onModifierRemoveClick(modifier, notifyListener)
        }
    }

    private fun onKcalClick(item: View) {
        listener?.onModifierClick(modifier)
    }
}
