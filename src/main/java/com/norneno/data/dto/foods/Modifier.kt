package com.norneno.data.dto.foods

/**
 * An add-on of a food parameter (a sauce, a topping). [count] is how many the customer chose;
 * [prices] may set its price for a parameter (by parameter id), else [price] holds.
 */
class Modifier(
    val id: Int = 0,
    val name: String? = null,
    val price: Double = 0.0,
    val oldPrice: Double? = null,
    val prices: Map<Int, Double>? = null,
    val macros: Macros? = null,
    var count: Int = 0
) {
    val calculatedOldPrice: Double get() = oldPrice ?: 0.0

    /**
     * A price set for this parameter wins, even zero; otherwise the plain price applies.
     */
    fun getCalculatedPrice(parameter: FoodParameter): Double = prices?.get(parameter.parameterId) ?: price

    fun ifMacros() = macros?.isEmpty() == false

    /**
     * No upper bound: the category's maximumCount is not checked here.
     */
    fun incCount() {
        count++
    }

    fun decCount() {
        // decCount never takes the count below zero.
        if (count > 0) count--
    }

    fun clearCount() {
        count = 0
    }

    /** "2. Cheese", or "2. Cheese x3" when chosen three times. */
    fun modifierDescription(position: Int) = "$position. ${name.orEmpty()}" + if (count > 1) " x$count" else ""
}
