package com.norneno.data.dto.sale

/** A promotion as the sales screen shows it; [showDetail] whether its card is open. */
class Sale(val name: String? = null, val description: String? = null, val imageUrl: String? = null) {
    /**
     * Starts false, so every card starts closed.
     */
    var showDetail: Boolean = false
}
