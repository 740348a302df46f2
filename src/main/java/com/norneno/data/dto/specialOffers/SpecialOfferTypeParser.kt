/*
 * Tells whether an offer type gives gifts; a null type counts as not.
 */
package com.norneno.data.dto.specialOffers

object SpecialOfferTypeParser {
    fun isFreeItem(type: SpecialOfferType?) = type == SpecialOfferType.FREE_ITEM
}
