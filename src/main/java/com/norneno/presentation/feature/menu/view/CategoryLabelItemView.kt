/*
 * Renders one menu category as a clickable label. bindCategory sets the name and an optional start
 * margin, and picks colours from the theme mode, the active flag and whether the id is a system
 * category. Taps on the text report the bound category to labelListener, or null when the text
 * view is already selected.
 */
package com.norneno.presentation.feature.menu.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.foods.LightCategoryFood
import com.norneno.domain.managers.menu.ReformatFoodsInCategoriesManager
import com.norneno.presentation.base.view.base.BaseTextView
import app.display.ThemeColors
import extensions.bindView
import p1.ContextUtils.getAccentColor as getColorPrimary

class CategoryLabelItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val labelText by bindView<BaseTextView>(R.id.custom_category_label_name)
    private var category: LightCategoryFood? = null
    var labelListener: ((LightCategoryFood?) -> Unit)? = null

    fun bindCategory(category: LightCategoryFood, marginStart: Boolean) {
        this.category = category
        labelText.text = category.name
        // The margin is changed only when the parent has given margin-capable layout params; with
        // none set, nothing happens. Example: 15dp at a density of 2.0 gives 30px.
        if (layoutParams is MarginLayoutParams) {
            val margin = if (marginStart)
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics
                ).toInt()
            else
                0
            (layoutParams as MarginLayoutParams).leftMargin = margin
        }

        // BRIGHT mode inverts the active colours: a white background with accent text instead of
        // an accent background with white text.
        val isBright = ThemeColors.getThemeMode(context) == ThemeColors.Mode.BRIGHT
        val isColoredMode = setOf(ThemeColors.Mode.BLUE, ThemeColors.Mode.DARK)
            .contains(ThemeColors.getThemeMode(context))
        val isSystemCategory = (ReformatFoodsInCategoriesManager()).isSystemCategory(category.id)
        if (category.isActive) {
            if (isBright) {
                background.setTint(Color.WHITE)
                labelText.setTextColor(getColorPrimary(context))
            } else {
                background.setTint(getColorPrimary(context))
                labelText.setTextColor(Color.WHITE)
            }
        } else {
            // Inactive labels share the default background. System categories always get accent
            // text. Other text is white in BRIGHT, BLUE or DARK mode and black in any other mode.
            background.setTint(ThemeColors.getColorDefault(context))
            if (isBright) {
                if (isSystemCategory)
                    labelText.setTextColor(getColorPrimary(context))
                else
                    labelText.setTextColor(Color.WHITE)
            } else {
                if (isSystemCategory)
                    labelText.setTextColor(getColorPrimary(context))
                else if (isColoredMode)
                    labelText.setTextColor(Color.WHITE)
                else
                    labelText.setTextColor(Color.BLACK)
            }

        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The handler sits on the text view, so that view's selected flag decides the outcome;
        // this class never changes that flag.
        labelText.setOnClickListener { onLabelClick(it) }
    }

    /**
     * Sends null for a selected label and the bound category otherwise; before bindCategory has
     * run, the category is also null.
     */
    private fun onLabelClick(view: View) {
        if (view.isSelected)
            labelListener?.invoke(null)
        else if (!view.isSelected)
            labelListener?.invoke(category)
    }
}
