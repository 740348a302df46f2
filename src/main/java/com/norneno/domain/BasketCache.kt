package com.norneno.domain

import com.norneno.data.dto.cart.CartItem

/** A copy of the basket's items, to save and restore. */
class BasketCache(items: List<CartItem>) {
    /**
     * Copied, so later basket changes leave this cache alone.
     */
    val items: List<CartItem>? = ArrayList(items)
}
