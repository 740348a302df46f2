/*
 * Renders a modifier row with a CheckAimView indicator. Like the checkbox row, it maps count to
 * selection in onBindData and dispatches add or remove on tap. Unlike it, updateSelection marks
 * only the row itself as selected. lockRequired can freeze a row in the selected state.
 */
package com.norneno.presentation.feature.modifiers.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.CheckAimView
import com.norneno.presentation.base.view.base.BaseImageView
import extensions.bindView
import p1.dpToPx as dp
import p1.getAttrColor as getColorFromAttr
import p1.getMainColor
import utils.setRoundedBackground
import p1.playClickFeedback as showClick

class TypeOneModifierItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseModifierItemView(context, attrs, defStyleAttr) {

    private val selectedView: CheckAimView by bindView(R.id.radiobutton_choose_modifier)
    private val modifiersKcalView: BaseImageView by bindView(R.id.modifiers_kcal_view)
    private val backgroundColor = context.getColorFromAttr(R.attr.colorBackground)


    override fun onBindData() {
        val count = modifier.count
        selectedView.alpha = if (modifier.count > 0) 1f else 0.4f
        updateSelection(count != 0)
        with(modifiersKcalView) { visibility = if (modifier.ifMacros()) VISIBLE else GONE }
    }


    override fun initViews() {
        setOnClickListener(::onItemClick)
        modifiersKcalView.setRoundedBackground(context.dp(360), context.dp(8), color = context.getMainColor())
        modifiersKcalView.setImageResource(R.drawable.ic_kcal)
        modifiersKcalView.setColorFilter(Color.WHITE)
        modifiersKcalView.setOnClickListener(::onKcalClick)
    }

    /**
     * Only the row's own selected flag is set here. The indicator is set directly only in
     * lockRequired.
     */
    private fun updateSelection(enable: Boolean) {
        isSelected = enable
    }

    /**
     * The new state is read back from item, which is this row, so the dispatched action matches
     * the toggle just made.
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

    /**
     * With true, the row stops reacting to taps, and its indicator is forced to selected and made
     * unclickable, so it cannot be deselected. With false nothing changes, and a listener removed
     * by an earlier call is not restored.
     */
    fun lockRequired(isRequired: Boolean) {
        if (isRequired) {
            setOnClickListener(null)
            selectedView.isSelected = true
            selectedView.isClickable = false
        }
    }
}
