package com.norneno.domain.managers

import android.content.Context
import android.view.LayoutInflater
import com.norneno.data.dto.DiscountType
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.specialOffers.SpecialOffer
import com.norneno.data.dto.specialOffers.SpecialOfferType
import com.norneno.domain.Basket
import com.norneno.presentation.feature.menu.view.FoodItemView
import p1.ResourceStrings
import p1.createAlertDialog
import com.NorneNo.Spb1000Obedov.R

/** The special offers as they stand for one basket: which gifts it may take and has taken. */
class SpecialOfferManager(private val basket: Basket) {

    /** The basket holds gifts of [offer]. */
    fun isBasketHaveOfferFreeItems(offer: SpecialOffer) =
        basket.getItems().any { it.isFreeItem && it.offerId == offer.id }

    /** How many gifts of [offer] the basket may hold: none until its paid items reach the offer's minimum sum. */
    fun getBasketMaxHaveFreeItems(offer: SpecialOffer): Int =
        if (SumManager.getTotalPriceOnlyFood(basket) >= offer.minimumSum) offer.freeItemsCount else 0

    /** The offer whose gift the dialog shows. */
    private var shownOffer: SpecialOffer? = null

    /** Offers [gift], a gift of [offer], in a dialog; its add button puts it into the basket. */
    fun showFreeItemsDialog(context: Context, offer: SpecialOffer, gift: Food) {
        // Kept for addFreeItem, which the add button calls without the offer; each new dialog
        // replaces it.
        shownOffer = offer
        // Inflated with no parent, so the dialog gives the view its place.
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_food, null) as FoodItemView
        view.bind(gift)
        view.setFooterVisible(false)
        context.createAlertDialog(offer.description, view, offer.name,
            builder = SpecialOfferManagerFreeItemsDialog(ADD_FREE_ITEM_TAG, view, this)).show()
    }

    /** [food], as it is chosen, into the basket as a gift of the offer shown. */
    fun addFreeItem(food: Food) {
        // With no offer shown there is nothing to tie the gift to, so nothing is added.
        val offer = shownOffer ?: return
        // Always one unit, with the parameter the food has chosen at this moment.
        basket.addItem(CartItem.freeItem(food, food.chosenParameter, 1, offer.id))
    }

    companion object {
        /** The tag of the gift dialog's add button. */
        const val ADD_FREE_ITEM_TAG = "add_free_item"

        /**
         * The offer as a basket line shows it: its name and, for a discount, what it takes off
         * [count] units ("Lunch −10%", "Lunch −60" for 3 units at 20 off each); null without a name.
         */
        fun getOfferDescription(offer: SpecialOffer, count: Int): String? {
            val name = offer.name ?: return null
            // Offers that are not discounts, and discounts of zero or less, show only the name.
            if (offer.type != SpecialOfferType.DISCOUNT || offer.discount <= 0) return name
            // A percent stays the same whatever the count, but a fixed sum grows with it: 20 off
            // times 3 units is 60.
            val off = if (offer.discountType == DiscountType.PERCENT) "${offer.discount.formatNumber()}%"
            else (offer.discount * count).formatNumber()
            return String.format(ResourceStrings.getString(R.string.offer_description_discount), name, off)
        }

        /**
         * Whole numbers drop ".0": 10.0 gives "10", while 10.5 stays "10.5".
         */
        private fun Double.formatNumber() = if (this % 1 == 0.0) toLong().toString() else toString()
    }
}
