/*
 * Binds one cart entry to a RecyclerView row: image, name, weight, offer text, chosen modifiers,
 * the counter, the price or present label, and notes on cart settings that do not apply to the
 * item. bind stores the CartItem and listener, then runs each update step in turn. The counter's
 * plus and minus handlers call the listener first and then read the same cartItem again to refresh
 * the cost (animated) and the count. cartItem is lateinit, so bind has to run before any counter
 * or delete click reaches this holder.
 */
package com.norneno.presentation.feature.basket.view

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import animation.CostAnimationHelper
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.managers.SpecialOfferManager
import com.norneno.presentation.base.view.CounterView
import com.norneno.presentation.base.view.WebImageView
import com.norneno.presentation.base.view.base.BaseTextView
import com.norneno.presentation.base.view.costView.CostTextView
import extensions.bindView
import p1.asString as getString
import extensions.hide as gone
import kotlin.collections.isNullOrEmpty as isNullOrEmptyList
import p1.setTextStyle
import extensions.setVisible
import extensions.setVisible as visible
import app.display.BackgroundDrawableFactory
import progress.ProgressView

class CartItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val imageView by itemView.bindView<WebImageView>(R.id.basket_item_image)
    private val nameView by itemView.bindView<TextView>(R.id.basket_item_name)
    private val weightView by itemView.bindView<TextView>(R.id.basket_item_weight)
    private val modifierTitleView by itemView.bindView<TextView>(R.id.basket_item_modifier_title)
    private val modifierNameView by itemView.bindView<TextView>(R.id.history_details_modifier_name)
    private val counterView by itemView.bindView<CounterView>(R.id.basket_item_count)
    private val deleteView by itemView.bindView<View>(R.id.basket_item_delete)
    private val costView by itemView.bindView<CostTextView>(R.id.basket_item_cost)
    private val costContainerView by itemView.bindView<View>(R.id.basket_item_cost_container)
    private val freeView by itemView.bindView<TextView>(R.id.basket_item_free)
    private val notesContainer by itemView.bindView<ViewGroup>(R.id.basket_item_notes)
    private val salesView by itemView.bindView<TextView>(R.id.history_details_sales)

    private val context = itemView.context

    /**
     * Holds the animator from the last animated cost change, so a later updateCost can cancel it
     * before starting another.
     */
    private var priceAnimator: ValueAnimator? = null
    private lateinit var cartItem: CartItem
    /**
     * Replaced on every bind, and the private setter means only this holder assigns it.
     */
    var listener: CartItemListener? = null
        private set

    init {
        // Both handlers notify the listener before refreshing, so the cost and count are read back
        // from cartItem in whatever state it has after the listener returns.
        counterView.listener = (object : CounterView.CounterListener {
            override fun onPlus() {
                listener?.onIncrease(cartItem)
                updateCost(true)
                updateCount()
            }

            override fun onMinus() {
                listener?.onDecrease(cartItem)
                updateCost(true)
                updateCount()
            }
        })
        deleteView.setOnClickListener { onDeleteButtonClick(it) }
        imageView.background = BackgroundDrawableFactory.createImageBackground(context)
    }

    fun bind(cartItem: CartItem, listener: CartItemListener) {
        // The cost is animated only when the same parameter is bound again
        val sameParameter = this::cartItem.isInitialized && this.cartItem.parameterId == cartItem.parameterId
        this.cartItem = cartItem
        this.listener = listener

        imageView.loadImage(cartItem.image, false, scaleType = android.widget.ImageView.ScaleType.CENTER_CROP)
        nameView.text = cartItem.name
        weightView.text = cartItem.chosenParameter.fullDescription
        updateOldPriceText()
        updateCount()
        updateCost(sameParameter)
        updateModifiers()
        updateBonusNotes()
    }

    private fun updateOldPriceText() {
        // Only offers whose showInOldPrice is exactly false are listed, so a null flag fails the
        // == false test and the offer is left out.
        val specialOffers = cartItem.chosenParameter.specialOffers
            .filter { it.showInOldPrice == false }

        if (specialOffers.isEmpty()) {
            salesView.gone()
        } else {
            salesView.visible()
            salesView.text = buildString {
                specialOffers.forEachIndexed { index, offer ->
                    val offerDescription = SpecialOfferManager.getOfferDescription(offer, cartItem.count)
                    // Offers with no description add nothing. If the last offer is skipped, the
                    // separator already appended after the previous one is left at the end, and
                    // trimEnd removes it: descriptions A, B, null give "A\nB\n" and then "A\nB".
                    if (offerDescription != null) {
                        append(offerDescription)
                        if (index < specialOffers.lastIndex) {
                            append("\n")
                        }
                    }
                }
            }.trimEnd('\n')
        }
    }

    private fun onDeleteButtonClick(view: View) {
        listener?.onDelete(cartItem)
    }

    private fun updateModifiers() {
        // Flattens modifiers across all categories, drops null lists and null entries, and keeps
        // only modifiers whose count is positive.
        val modifiers = cartItem.chosenParameter.categoryModifiers
            .flatMap { it.modifiers.orEmpty() }
            .filterNotNull()
            .filter { it.count > 0 }

        if (modifiers.isNullOrEmptyList()) {
            modifierTitleView.gone()
            modifierNameView.gone()
        } else {
            modifierTitleView.visible()
            modifierNameView.visible()
            modifierNameView.text = buildString {
                modifiers.forEachIndexed { index, modifier ->
                    append(modifier.modifierDescription(index + 1))
                    if (index < modifiers.lastIndex) {
                        append("\n")
                    }
                }
            }
        }
    }

    private fun createTextView(text: String): TextView {
        return BaseTextView(context).also { view ->
            view.setTextStyle(R.style.TextView_Regular_MainColorText_10)
            view.text = text
        }
    }

    private fun createResTextView(@StringRes res: Int) =
        createTextView(res.getString())

    private fun updateBonusNotes() {
        val cartSettings = cartItem.cartSettings
        // Cleared first because the holder is reused for other items, and without this the notes
        // of a previously bound item would pile up.
        notesContainer.removeAllViews()

        // Notes are shown only when some cart setting or bonus option is disabled for the item
        val allEnabled = !cartSettings.minimumSum
                || !cartSettings.discount
                || !cartSettings.freeDelivery
                || cartItem.bonuses?.accrual == false && SettingsPref.isBonusesEnable()
                || cartItem.bonuses?.withdraw == false && SettingsPref.isBonusesEnable()

        // Free items never show notes, even when some setting is disabled for them.
        if (!allEnabled || cartItem.isFreeItem) {
            return
        }

        // The order is a spacer, then a heading line, then one line for each disabled setting, in
        // the same order as the checks in allEnabled.
        notesContainer.addSpacer()
        notesContainer.addView(createResTextView(R.string.basket_item_node))

        if (!cartSettings.minimumSum) {
            notesContainer.addView(createResTextView(R.string.basket_item_minimum_sum))
        }
        if (!cartSettings.discount) {
            notesContainer.addView(createResTextView(R.string.basket_item_discount))
        }
        if (!cartSettings.freeDelivery) {
            notesContainer.addView(createResTextView(R.string.basket_item_free_delivery))
        }
        // A bonus note appears only when bonuses are enabled in SettingsPref and the flag is
        // explicitly false. A null bonuses object adds no note.
        if (cartItem.bonuses?.accrual == false && SettingsPref.isBonusesEnable()) {
            notesContainer.addView(createResTextView(R.string.basket_item_no_bonus_accrual))
        }
        if (cartItem.bonuses?.withdraw == false && SettingsPref.isBonusesEnable()) {
            notesContainer.addView(createResTextView(R.string.basket_item_no_bonus_withdraw))
        }
    }

    /**
     * Adds a spacer 1 px wide and padding_little tall. Inside apply, addView resolves to the
     * receiving ViewGroup and context resolves to the new view's own.
     */
    private fun ViewGroup.addSpacer() {
        View(this@CartItemViewHolder.context).apply {
            layoutParams = ViewGroup.LayoutParams(1, context.resources.getDimensionPixelSize(R.dimen.padding_little))
            addView(this)
        }
    }

    private fun updateCost(animate: Boolean) {
        // Paid items get the counter and free items get the delete button instead, so a present
        // can be removed but not recounted here.
        counterView.setVisible(!cartItem.isFreeItem)
        deleteView.setVisible(cartItem.isFreeItem)

        if (cartItem.isFreeItem) {
            // For example, a count of 3 fills the pieces template with "3", and a count of 1 or
            // less falls back to the plain present label.
            val text = if (cartItem.count > 1) {
                R.string.general_present_pieces.getString().format(cartItem.count.toString())
            } else {
                R.string.present.getString()
            }
            freeView.text = text
            freeView.visible()
            costContainerView.gone()
        } else {
            freeView.gone()
            costContainerView.visible()

            // Cancels any running cost animation so that it cannot overwrite the value set or
            // animated below.
            priceAnimator?.cancel()

            val multiplier = cartItem.cartSettings.modifiersMultiplier
            val parameter = cartItem.chosenParameter
            // cost is the parameter's calculated price on its own. totalCost covers the whole
            // count with the cart's modifiersMultiplier applied, and costView receives both along
            // with the count.
            val cost = parameter.getCalculatedPrice()
            val totalCost = parameter.getCalculatedPriceFull(cartItem.count, modifiersMultiplier = multiplier)
            if (animate) {
                priceAnimator = CostAnimationHelper.animateCost(costView, cost, totalCost, cartItem)
            } else {
                costView.setCost(cost, cartItem.count, totalCost)
            }
        }
    }

    private fun updateCount() {
        counterView.count = cartItem.count
    }

    /**
     * Callbacks supplied through bind, where delete, increase and decrease each receive the bound
     * CartItem.
     */
    interface CartItemListener {
        fun onDelete(cartItem: CartItem)
        fun onIncrease(cartItem: CartItem)
        fun onDecrease(cartItem: CartItem)
        fun onAction(text: String, view: ProgressView)
    }
}
