package com.norneno.data.dto.foods

import com.google.gson.Gson
import com.norneno.data.dto.specialOffers.SpecialOffer

/**
 * One way a food is sold (a size, a weight) with its price, offers and modifier groups; [count] is
 * how many of it were chosen.
 */
class FoodParameter(
    val parameterId: Int = 0,
    val fullDescription: String = "",
    val price: Double = 0.0,
    val oldPrice: Double? = null,
    val macros: Macros? = null,
    val specialOffers: List<SpecialOffer> = emptyList(),
    val categoryModifiers: List<CategoryModifiers> = emptyList(),
    var count: Int = 0
) {
    /**
     * A group counts even when it holds no modifiers.
     */
    val isHaveModifiers: Boolean get() = categoryModifiers.isNotEmpty()

    /** How many modifiers are chosen over all groups. */
    val modifiersCount: Int get() = chosenModifiers().sumOf { it.count }

    /**
     * Zero when there is no old price; otherwise the old price plus today's modifier prices, e.g.
     * 300 + 2 × 40 = 380.
     */
    val calculatedOldPrice: Double get() = oldPrice?.let { it + modifiersPrice() } ?: 0.0

    fun ifMacros() = macros?.isEmpty() == false

    /** Every modifier group is a forced single choice, so the dish has no free extras. */
    val isContainOnlyOneOneReqModifiers: Boolean get() = isHaveModifiers && categoryModifiers.all { it.isOnlyOneRequired }

    /** The price of one unit, with the chosen modifiers unless [withModifiers] is false. */
    fun getCalculatedPrice(withModifiers: Boolean = true) = price + if (withModifiers) modifiersPrice() else 0.0

    /**
     * The price of [count] units. The chosen modifiers come with every unit, unless
     * [modifiersMultiplier] is false: then they are paid once for the line.
     */
    fun getCalculatedPriceFull(count: Int, modifiersMultiplier: Boolean? = null): Double =
        if (modifiersMultiplier == false) price * count + modifiersPrice() else getCalculatedPrice() * count

    /** The same parameter with the same modifiers chosen the same number of times. */
    fun sameWithParameter(other: FoodParameter) = parameterId == other.parameterId &&
        chosenModifiers().map { it.id to it.count }.toSet() == other.chosenModifiers().map { it.id to it.count }.toSet()

    /** A deep copy: the copy's modifier counts change apart from this one's. */
    fun clone(): FoodParameter = Gson().run { fromJson(toJson(this@FoodParameter), FoodParameter::class.java) }

    /**
     * Null modifiers and unchosen ones are skipped; a group without a list adds nothing.
     */
    private fun chosenModifiers() = categoryModifiers.flatMap { it.modifiers.orEmpty() }.filterNotNull().filter { it.count > 0 }

    /**
     * Each modifier's price for this parameter, times its count: 2 at 40 plus 1 at 50 make 130.
     */
    private fun modifiersPrice() = chosenModifiers().sumOf { it.getCalculatedPrice(this) * it.count }
}
