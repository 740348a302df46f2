/*
 * Each nutrition figure may be null on its own.
 */
package com.norneno.data.dto.foods

/** Nutrition values per portion. */
class Macros(
    val calories: Double? = null,
    val proteins: Double? = null,
    val fats: Double? = null,
    val carbohydrates: Double? = null
) {
    /**
     * Empty only when all four are null; ifMacros then returns false.
     */
    fun isEmpty() = calories == null && proteins == null && fats == null && carbohydrates == null
}
