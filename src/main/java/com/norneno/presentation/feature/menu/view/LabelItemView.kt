/*
 * Shows one food label as a colored chip and reports taps through labelListener. bindLabel stores
 * the label and paints the text and background from the label's colors. The click handler set in
 * onFinishInflate then sends either that label or null, depending on the chip's selected state,
 * which is set outside this class.
 */
package com.norneno.presentation.feature.menu.view

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.foods.Label
import extensions.bindView

class LabelItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Receives the bound label when an unselected chip is tapped, and null when a selected one is
     * tapped, so a second tap clears the choice.
     */
    var labelListener: ((Label?) -> Unit)? = null
    private val labelText: TextView by bindView(R.id.list_item_label_text)
    private var currentLabel: Label? = null


    override fun onFinishInflate() {
        super.onFinishInflate()
        with(labelText) {
            setOnClickListener { view ->
                if (view.isSelected) {
                    labelListener?.invoke(null)
                } else if (!view.isSelected) {
                    labelListener?.invoke(currentLabel)
                }
            }
        }
    }

    fun bindLabel(label: Label) {
        currentLabel = label
        with(labelText) {
            text = label.name
            setTextColor(label.getTextColorInt())
            val color: Int = label.getBgColorInt()
            val colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
            background.setColorFilter(colorFilter)
            background.setAlpha(200)
        }
    }
}
