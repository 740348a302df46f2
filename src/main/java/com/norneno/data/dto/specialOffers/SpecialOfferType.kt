package com.norneno.data.dto.specialOffers

import androidx.annotation.StringRes
import com.NorneNo.Spb1000Obedov.R

/** What an offer gives: money off ([DISCOUNT]) or gifts from the gift menu ([FREE_ITEM]). */
enum class SpecialOfferType(@StringRes val messageRes: Int) {
    /**
     * Each type carries the string resource of its label.
     */
    DISCOUNT(R.string.offer_type_discount),
    FREE_ITEM(R.string.offer_type_free_item)
}
