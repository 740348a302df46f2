package com.norneno.data.dto.history

/** A line of a placed order. */
class CartOrderItem(
    val parameterId: Int = 0,
    val name: String? = null,
    val image: String? = null,
    val price: Double = 0.0,
    var count: Int = 0,
    val offers: List<CartOffer>? = null
) {
    /** Lines with the same key are the same thing; with [withOfferId] their offers must match too. */
    fun hashWithOfferId(withOfferId: Boolean): String =
        if (withOfferId) "$parameterId:" + offers.orEmpty().map { it.id }.sorted().joinToString(",") else "$parameterId"

    /**
     * Copies the count and fields, but shares the offers list with the original.
     */
    fun clone() = CartOrderItem(parameterId, name, image, price, count, offers)
}
