package com.norneno.domain.managers.menu

import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.FoodParameter
import com.norneno.data.dto.foods.Modifier
import com.norneno.data.dto.foods.SelectType
import com.norneno.data.ws.response.BranchDataResponse

/** Checks a basket line against the branch's current menu. */
object FoodBasketManager {

    /**
     * The line rebuilt from the menu's current [food] (its chosen parameter a fresh copy) with the
     * line's modifiers, [count] and gift status; null for a gift whose offer the menu no longer has.
     */
    fun updateCartItemFood(item: CartItem, food: Food, count: Int, response: BranchDataResponse): CartItem? {
        val offerId = item.offerId
        // A null offer list drops the gift too, since "!= false" treats null as none.
        if (item.isFreeItem && response.data?.specialOffers?.none { it.id == offerId } != false) return null
        val parameter = food.chosenParameter
        // The old line's chosen modifiers, as id to count.
        val chosen = chosenModifiers(item.chosenParameter).associate { it.id to it.count }
        // Every modifier of the menu's parameter is reset: those the old line had take its count,
        // the rest 0. Modifiers gone from the menu drop out.
        parameter.categoryModifiers.flatMap { it.modifiers.orEmpty() }.filterNotNull()
            .forEach { it.count = chosen[it.id] ?: 0 }
        // A line stays a gift only with an offer id; otherwise it becomes a paid line.
        val updated = if (offerId != null && item.isFreeItem) CartItem.freeItem(food, parameter, count, offerId)
        else CartItem(food, parameter, count)
        // The rebuilt line keeps the old one's creation time.
        updated.timestampCreate = item.timestampCreate
        // Offers come from the menu's parameter, not from the old line.
        parameter.specialOffers.forEach(updated::addSpecialOffers)
        return updated
    }

    /** Nothing the customer sees has changed: name, picture, parameter, modifiers, price and count. */
    fun compareItems(first: CartItem, second: CartItem): Boolean =
        first.name == second.name && first.image == second.image && first.count == second.count &&
            first.chosenParameter.fullDescription == second.chosenParameter.fullDescription &&
            first.chosenParameter.sameWithParameter(second.chosenParameter) &&
            first.chosenParameter.getCalculatedPrice() == second.chosenParameter.getCalculatedPrice()

    /**
     * The chosen [modifiers] no longer fit the [parameter]: one is gone, or a group's count breaks
     * its rules (a required group left empty, fewer than the minimum, more than the maximum).
     */
    fun isModifiersCountInvalid(parameter: FoodParameter, modifiers: List<Modifier>): Boolean {
        // Modifiers at zero count as not chosen.
        val chosen = modifiers.filter { it.count > 0 }
        val groups = parameter.categoryModifiers
        // Any chosen modifier that no group of the parameter holds makes the choice invalid.
        if (chosen.any { modifier -> groups.none { group -> group.modifiers.orEmpty().any { it?.id == modifier.id } } }) return true
        // An optional group left empty passes; a required group, or any group with choices, must
        // stay within its bounds.
        return groups.any { group ->
            val ids = group.modifiers.orEmpty().mapNotNull { it?.id }
            val count = chosen.filter { it.id in ids }.sumOf { it.count }
            // A group's minimum is never below 1, so a group with choices cannot pass under a zero
            // minimum.
            val minimum = if (group.selectType == SelectType.ONE_ONE) 1 else maxOf(group.minimumCount, 1)
            // A maximum of zero or less caps the group at 99.
            val maximum = if (group.maximumCount <= 0) 99 else group.maximumCount
            (group.isRequired || count != 0) && (count < minimum || count > maximum)
        }
    }

    /**
     * Null entries and modifiers at zero are skipped.
     */
    private fun chosenModifiers(parameter: FoodParameter) =
        parameter.categoryModifiers.flatMap { it.modifiers.orEmpty() }.filterNotNull().filter { it.count > 0 }
}
