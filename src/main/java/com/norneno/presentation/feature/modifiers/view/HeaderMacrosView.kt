/*
 * Displays a dish's four macro values (calories, proteins, fats and carbohydrates) in a header.
 * The init block inflates the layout into this view, and the bound child fields rely on that. bind
 * fills each of the four blocks the same way: an animated number or "0", an icon tinted with the
 * main color, and a caption built by formatPair. The title is shown only when bind asks for it.
 */
package com.norneno.presentation.feature.modifiers.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.foods.Macros
import com.norneno.presentation.base.view.base.BaseTextView
import com.norneno.presentation.base.view.costView.CostTextView
import animation.CostAnimationHelper
import extensions.bindView
import p1.getMainColor
import p1.ResourceStrings.getString as getResString

class HeaderMacrosView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val macrosTitle: BaseTextView by bindView(R.id.macros_title)

    private val caloriesGroup: LinearLayout by bindView(R.id.header_macros_calories_group)
    private val caloriesIcon: ImageView by bindView(R.id.header_macros_calories_icon)
    private val calories: CostTextView by bindView(R.id.header_macros_calories)
    private val caloriesText: BaseTextView by bindView(R.id.header_macros_calories_text)

    private val proteinsGroup: LinearLayout by bindView(R.id.header_macros_proteins_group)
    private val proteinsIcon: ImageView by bindView(R.id.header_macros_proteins_icon)
    private val proteins: CostTextView by bindView(R.id.header_macros_proteins)
    private val proteinsText: BaseTextView by bindView(R.id.header_macros_proteins_text)

    private val fatsGroup: LinearLayout by bindView(R.id.header_macros_fats_group)
    private val fatsIcon: ImageView by bindView(R.id.header_macros_fats_icon)
    private val fats: CostTextView by bindView(R.id.header_macros_fats)
    private val fatsText: BaseTextView by bindView(R.id.header_macros_fats_text)

    private val carbohydratesGroup: LinearLayout by bindView(R.id.header_macros_carbohydrates_group)
    private val carbohydratesIcon: ImageView by bindView(R.id.header_macros_carbohydrates_icon)
    private val carbohydrates: CostTextView by bindView(R.id.header_macros_carbohydrates)
    private val carbohydratesText: BaseTextView by bindView(R.id.header_macros_carbohydrates_text)

    init {
        inflate(context, R.layout.header_macros_view, this)
    }

    /**
     * Builds a caption in the form "title, unit" from two string resources. The unit is the kcal
     * string for calories and the gram string for the other three.
     */
    private fun formatPair(titleRes: Int, unitRes: Int): String =
        getResString(titleRes).toString().plus(", ").plus(getResString(unitRes))

    /**
     * titleState defaults to false, so callers that pass only macros get the header without its
     * title. Each macro value is nullable. A present value goes to CostAnimationHelper as a
     * Double. A missing value sets the text to "0" directly, so it still overwrites whatever an
     * earlier bind left.
     */
    fun bind(macros: Macros, titleState: Boolean = false) {

        with(macrosTitle) { visibility = if (titleState == true) VISIBLE else GONE}

        macros.calories?.let {
            CostAnimationHelper.setCost(calories, it.toDouble())
        } ?: run {
            calories.setText("0")
        }
        // Icons are tinted on every bind, so the tint follows whatever getMainColor returns at
        // bind time.
        caloriesIcon.setColorFilter(context.getMainColor())
        caloriesText.text = formatPair(R.string.modifier_calories_title, R.string.modifier_kcal_title)

        macros.proteins?.let {
            CostAnimationHelper.setCost(proteins, it.toDouble())
        } ?: run {
            proteins.setText("0")
        }
        proteinsIcon.setColorFilter(context.getMainColor())
        proteinsText.text = formatPair(R.string.modifier_proteins_title, R.string.modifier_gr_title)

        macros.fats?.let {
            CostAnimationHelper.setCost(fats, it.toDouble())
        } ?: run {
            fats.setText("0")
        }
        fatsIcon.setColorFilter(context.getMainColor())
        fatsText.text = formatPair(R.string.modifier_fats_title, R.string.modifier_gr_title)

        macros.carbohydrates?.let {
            CostAnimationHelper.setCost(carbohydrates, it.toDouble())
        } ?: run {
            carbohydrates.setText("0")
        }
        carbohydratesIcon.setColorFilter(context.getMainColor())
        carbohydratesText.text = formatPair(R.string.modifier_carbohydrates_title, R.string.modifier_gr_title)
    }

    companion object {
        /**
         * Creates the view with only a context, so no XML attributes or default style apply. The
         * layout is still inflated by init.
         */
        fun create(context: Context): HeaderMacrosView {
            return HeaderMacrosView(context)
        }
    }
}
