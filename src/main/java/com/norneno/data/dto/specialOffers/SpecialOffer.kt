package com.norneno.data.dto.specialOffers

import com.norneno.data.dto.DiscountType

/**
 * A special offer. It applies by itself ([isAutomatic]) or with its [promoCode], to the items of
 * [itemsActionIds] (parameter ids; none = the whole basket) once the items sum to [minimumSum].
 * A DISCOUNT takes [discount] off (percent or money, by [discountType]); a FREE_ITEM offer lets the
 * customer take up to [freeItemsCount] gifts. It shows from [dateStart] to [dateEnd] (ms), with its [imageUrl].
 */
class SpecialOffer(
    val id: Int = 0,
    val name: String? = null,
    val description: String? = null,
    val type: SpecialOfferType? = null,
    val promoCode: String? = null,
    val isAutomatic: Boolean = false,
    val itemsActionIds: List<Int> = emptyList(),
    val minimumSum: Double = 0.0,
    val discount: Double = 0.0,
    val discountType: DiscountType? = null,
    val freeItemsCount: Int = 0,
    val showInOldPrice: Boolean? = null,
    val published: Boolean = true,
    val dateStart: Long? = null,
    val dateEnd: Long? = null,
    val imageUrl: String? = null
) {
    /** Whether the server still accepts this promo offer for the current basket. */
    private var offerPromoWork: Boolean = true

    /**
     * An empty promo code counts as no code, so the offer is not a promo.
     */
    val isPromo: Boolean get() = !promoCode.isNullOrEmpty()

    val isFreeItemType: Boolean get() = SpecialOfferTypeParser.isFreeItem(type)

    /**
     * Published and now within [dateStart, dateEnd], both ends inclusive; no start means already
     * started, no end means never ends. E.g. start 1000, end 2000: visible at 1000 and 2000, not
     * at 2001.
     */
    fun isItVisible() = published && System.currentTimeMillis().let { (dateStart ?: 0) <= it && it <= (dateEnd ?: Long.MAX_VALUE) }

    fun getOfferPromoWork() = offerPromoWork

    fun setOfferPromoWork(work: Boolean) {
        offerPromoWork = work
    }
}
