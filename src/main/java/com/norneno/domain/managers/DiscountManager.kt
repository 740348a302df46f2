package com.norneno.domain.managers

import com.norneno.data.dto.DiscountType
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.specialOffers.SpecialOfferType
import com.norneno.data.pref.LocationPref
import com.norneno.domain.Basket

/** What the basket's offers and the pickup discount take off its items. */
object DiscountManager {

    /**
     * Each discount offer counts the paid items it acts on that allow a discount, once they sum to
     * its minimum; a pickup order adds the pickup point's discount. Never more than those items cost.
     */
    fun getDiscount(basket: Basket): Double {
        // Free items and items whose cart settings bar discounts neither count toward minimums nor
        // get discounted.
        val items = basket.getItems().filter { !it.isFreeItem && it.cartSettings.discount }
        val itemsSum = items.sumOf { it.price() }
        // An empty itemsActionIds means the offer covers every eligible item.
        var discount = basket.getOffers().filter { it.type == SpecialOfferType.DISCOUNT }.sumOf { offer ->
            val sum = items.filter { offer.itemsActionIds.isEmpty() || it.parameterId in offer.itemsActionIds }.sumOf { it.price() }
            when {
                sum <= 0 || sum < offer.minimumSum -> 0.0
                // Example: 1200 eligible at 10% takes off 120.
                offer.discountType == DiscountType.PERCENT -> sum * offer.discount / 100
                else -> minOf(offer.discount, sum)
            }
        }
        if (LocationPref.isPickup()) {
            val pickupDiscount = LocationPref.getPickupInfo()?.discount
            // A missing or non-numeric amount counts as 0.
            val amount = pickupDiscount?.amount?.toDoubleOrNull() ?: 0.0
            discount += if (pickupDiscount?.discountType == DiscountType.PERCENT) itemsSum * amount / 100 else amount
        }
        // Several offers plus pickup can exceed the items' cost; the cap keeps the total from
        // going negative. Example: 200 and 150 off on 300 gives 300.
        return SumManager.round(minOf(discount, itemsSum))
    }

    private fun CartItem.price() = chosenParameter.getCalculatedPriceFull(count, cartSettings.modifiersMultiplier)
}
