package com.norneno.data.dto.history

import com.norneno.data.dto.pickup.PickupDiscount
import com.norneno.data.dto.specialOffers.SpecialOfferType

/** The basket of a placed order with what was taken off and added. */
class CartOrder(
    val items: List<CartOrderItem> = emptyList(),
    val discount: Discount? = null,
    val delivery: Double? = null,
    val offers: List<CartOffer>? = null,
    val bonuses: Bonuses? = null
) {
    /** [items]: the percent taken off the items; [pickup]: the pickup discount. */
    class Discount(val items: Double? = null, val pickup: PickupDiscount? = null)

    /**
     * The bonuses earned and spent on the order; either may be missing.
     */
    class Bonuses(val accrual: Sum? = null, val withdraw: Sum? = null)

    /**
     * Wraps one amount; sum may be null.
     */
    class Sum(val sum: Double? = null)
}

/** An offer that acted on an order or one of its items. */
class CartOffer(val id: Int = 0, val type: SpecialOfferType = SpecialOfferType.DISCOUNT)
