/*
 * Image checkbox showing the rounded checkbox drawable, tinted primary while selected and dark
 * grey otherwise. init applies the colour for the initial state, and every setSelected call
 * applies it again.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.base.BaseImageView

class CheckView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseImageView(context, attrs, defStyleAttr) {

    private val primaryColor by lazy {
        ContextCompat.getColor(context, R.color.primary)
    }

    private val greyColor by lazy {
        ContextCompat.getColor(context, R.color.grey_dark)
    }

    init {
        setImageResource(R.drawable.ic_checkbox_rounded)
        updateColor()
    }

    private fun updateColor() {
        when (isSelected) {
            true -> setImageColor(primaryColor)
            false -> setImageColor(greyColor)
        }
    }

    override fun setSelected(selected: Boolean) {
        // This must run after super.setSelected, or updateColor would see the old state.
        super.setSelected(selected)
        updateColor()
    }
}
