package com.norneno.data.dto.pickup

import com.norneno.data.dto.DiscountType

/** The discount for collecting an order yourself: [amount] in percent or money, by [discountType]. */
class PickupDiscount(val amount: String? = null, val discountType: DiscountType? = null)
