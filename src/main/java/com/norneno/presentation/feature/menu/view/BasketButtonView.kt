/*
 * Shows the basket button on the menu: updateBasket fills it with the item count and the basket
 * total, and showAddButton turns it into an add-item button with a price. The CostView overrides
 * write each price after a text prefix kept in buttonPrefix, so a price reaches the button only
 * once one of those two methods has set the prefix. Visibility changes are reported to
 * visibleListener, and click listeners and cost tags are kept on the inner button rather than on
 * this layout.
 */
package com.norneno.presentation.feature.menu.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import animation.CostAnimationHelper
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.Basket
import com.norneno.domain.managers.SumManager
import com.norneno.presentation.base.view.PrimaryButtonView
import com.norneno.presentation.base.view.costView.CostView
import extensions.bindView
import utils.formatPrice
import p1.ResourceStrings.getQuantityString as getResQuantityString
import p1.ResourceStrings.getString as getResString
import extensions.setVisible as visible

class BasketButtonView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), CostView {

    init {
        // Inflates the layout as a child of this view, so the button field below can find its
        // view.
        inflate(context, R.layout.custom_basket_menu_button, this)
    }

    private val button by bindView<PrimaryButtonView>(R.id.custom_menu_basket_button)

    private var buttonPrefix: String? = null

    fun updateBasket(basket: Basket) {
        // Hidden when the basket is empty or the bottom menu type is set, but the listener below
        // is told only whether the basket has items.
        val isNotBottomMenu = !SettingsPref.isBottomMenuType()
        visible(!basket.isEmpty() && isNotBottomMenu)
        visibleListener?.invoke(!basket.isEmpty())

        val count = basket.getCount()
        val countName = getResQuantityString(R.string.plurals_product_count_few, count, count)
        buttonPrefix = String.format(
            context.resources.getString(R.string.menu_in_basket), countName
        ) + " "

        // The total leaves out the address part and the discount.
        val sum = SumManager.getTotalPrice(basket, includeAddress = false, withDiscount = false)
        CostAnimationHelper.animateCost(this, sum)
    }

    fun showAddButton(sum: Double) {
        buttonPrefix = getResString(R.string.modifier_add_item) + " "
        CostAnimationHelper.animateCost(this, sum) {
            if (sum <= 0) {
                button.setText(getResString(R.string.modifier_add_basket_item))
            }
        }

        // For a zero or negative sum the price is replaced by a fixed add-to-basket label, both
        // here and in the callback given to animateCost, so a prefixed price is not left on the
        // button.
        if (sum <= 0) {
            setButtonText(getResString(R.string.modifier_add_basket_item))
        }
    }

    override fun setOnClickListener(l: OnClickListener?) {
        button.setOnClickListener(l)
    }

    override fun setCost(cost: Double) {
        super<CostView>.setCost(cost)
        setText(formatPrice(cost))
    }


    override fun setCost(cost: Int) {
        super<CostView>.setCost(cost)
        setText(formatPrice(cost))
    }

    override fun updateCost(newCost: Double, oldValue: Int?) {
        super<CostView>.updateCost(newCost, oldValue)
        // A null oldValue leaves the button text unchanged.
        if (oldValue!=null)
            setText(formatPrice(newCost))
    }

    @SuppressLint("SetTextI18n")
    private fun setText(text: String) {
        // The prefix is null until updateBasket or showAddButton has run, and until then cost
        // updates do not change the text.
        if (buttonPrefix != null) {
            button.text = "$buttonPrefix$text"
        }
    }

    fun setButtonText(buttonText: String) {
        button.text = buttonText
    }

    var visibleListener: ((Boolean) -> Unit)? = null

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // INVISIBLE and GONE both report false.
        visibleListener?.invoke(visibility == View.VISIBLE)
    }

    override fun getCostTag(): Any? {
        return button.tag
    }

    override fun setCostTag(tag: Any?) {
        button.tag = tag
    }
}
