/*
 * Counts and changes modifier selections for food items and checks them against each category's
 * limits. Selections live in each Modifier's own count, which addModifier and removeModifier
 * change before calling an optional listener. addModifier applies the category's select type and
 * returns a message instead of changing counts when a limit is hit. checkModifiers returns the
 * message for the first category that breaks its minimum or maximum. A maximumCount of zero or
 * less counts as 99. The oneUnlimitedShowed flag is shared by all callers.
 */
package com.norneno.domain.managers

import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.foods.CategoryModifiers
import com.norneno.data.dto.foods.FoodParameter
import com.norneno.data.dto.foods.Modifier
import com.norneno.data.dto.foods.SelectType
import com.norneno.data.pref.SettingsPref
import p1.ActivityFieldHelper
import utils.ListUtils
import p1.ResourceStrings

object ModifiersManager {
    /**
     * Set on the first ONE_UNLIMITED switch to a different modifier; after that, such switches
     * replace the selection instead of returning the warning.
     */
    var oneUnlimitedShowed = false

    fun getModifiersCount(parameters: List<FoodParameter>): Int {
        // Sums over all parameters: two parameters with 2 and 3 picks give 5.
        return parameters.sumBy { getModifiersCount(it) }
    }

    fun getModifiersCount(parameter: FoodParameter): Int {
        // A parameter not flagged as having modifiers counts as 0, whatever its categories hold.
        if (!parameter.isHaveModifiers) return 0
        return parameter.categoryModifiers.sumBy { getModifiersCount(it) }
    }

    fun getModifiersCount(categoryModifiers: CategoryModifiers): Int {
        // A null list or a null modifier adds 0.
        return categoryModifiers.modifiers?.sumBy { it?.count ?: 0 } ?: 0
    }

    /**
     * Preselects the first modifier of each category flagged isOnlyOneRequired, with no listener,
     * and ignores any returned message.
     */
    fun applyOneOneRequiredModifiers(categoryModifiers: List<CategoryModifiers?>?) {
        if (ListUtils.isNullOrEmpty(categoryModifiers)) return
        categoryModifiers?.forEach {
            if (it != null && it.isOnlyOneRequired)
                // Skipped when the list is empty or its first element is null.
                it.modifiers?.firstOrNull()?.let { first ->
                    addModifier(it, first, null)
                }
        }
    }

    private fun removeModifiersCount(categoryModifiers: CategoryModifiers) {
        categoryModifiers.modifiers?.forEach { it?.clearCount() }
    }

    private fun isNotExistModifiers(categoryModifiers: CategoryModifiers): Boolean {
        // A null list gives false. Otherwise the result is true only when no modifier has a count
        // above zero.
        val modifiers = categoryModifiers.modifiers ?: return false
        return modifiers.filterNotNull().none { it.count > 0 }
    }

    fun removeModifier(modifier: Modifier, listener: (() -> Unit)?) {
        // No category limits are checked on removal.
        modifier.decCount()
        if (listener != null) {
            listener.invoke()
        }
    }

    fun addModifier(
        categoryModifiers: CategoryModifiers,
        modifier: Modifier,
        listener: (() -> Unit)?
    ): String? {
        var error: String? = null
        // A category with maximumCount 0 gets a limit of 99.
        val maxCount = getMaxModifiersCount(categoryModifiers)
        when (categoryModifiers.selectType) {
            // ALL_ONE: each modifier holds at most 1. With a limit of 2 and two picks already
            // made, a third is refused and nothing changes.
            SelectType.ALL_ONE -> if (getModifiersCount(categoryModifiers) >= maxCount)
                error = getMaxCountMessage(categoryModifiers.name, maxCount)
            else modifier.count = 1
            SelectType.ALL_UNLIMITED -> if (getModifiersCount(categoryModifiers) >= maxCount)
                error = getMaxCountMessage(categoryModifiers.name, maxCount)
            else modifier.incCount()
            // ONE_ONE: clearCount runs on every modifier in the category before the chosen one is
            // incremented, so the new choice replaces the old one.
            SelectType.ONE_ONE -> {
                removeModifiersCount(categoryModifiers)
                modifier.incCount()
            }
            SelectType.ONE_UNLIMITED -> {
                // ONE_UNLIMITED: the same modifier can be raised up to the limit. Picking another
                // one while some modifier has a count triggers the conflict branch.
                if (modifier.count >= maxCount)
                    error = getMaxCountMessage(categoryModifiers.name, maxCount)
                else if (modifier.count <= 0 && !isNotExistModifiers(categoryModifiers))
                    if (!oneUnlimitedShowed) {
                        oneUnlimitedShowed = true
                        error = ResourceStrings.getString(R.string.error_choose_one_unlimited)
                    } else{
                        removeModifiersCount(categoryModifiers)
                        modifier.incCount()
                    }
                else
                    modifier.incCount()
            }
        }
        // The listener runs even when a message is returned and nothing changed.
        listener?.invoke()
        return error
    }

    fun checkModifiers(categoryModifiers: List<CategoryModifiers>): String? {
        var error: String? = null
        val categoriesMinCount: MutableList<CategoryModifiers> = mutableListOf()
        for (category in categoryModifiers) {
            // Only required categories and those with a positive minimum are checked.
            if (category.isRequired || category.minimumCount > 0)
                categoriesMinCount.add(category)
        }
        for (category in categoriesMinCount) {
            val count = getModifiersCount(category)
            // A required category with no minimum needs at least 1.
            val categoryMinCount = if (category.minimumCount > 0) category.minimumCount else 1
            // An optional category with a minimum passes when it has no picks: with minimumCount
            // 2, a count of 0 is skipped but a count of 1 fails.
            if (category.isRequired || count != 0) {
                val maxCount = getMaxModifiersCount(category)
                when (category.selectType) {
                    // ONE_ONE only needs one pick and ignores the minimum and maximum.
                    SelectType.ONE_ONE ->
                        if (count < 1)
                            error = getMinCountMessage(category.name, 1)
                    else ->
                        if (count < categoryMinCount)
                            error = getMinCountMessage(category.name, categoryMinCount)
                        else if (count > maxCount && maxCount != 0)
                            error = getMaxCountMessage(category.name, maxCount)
                }
            }
            // Returns as soon as one category fails, so the message is for the first failing
            // category in list order.
            if (error != null) return error
        }
        return null
    }

    /**
     * A maximumCount of zero or less counts as no real cap and becomes 99.
     */
    fun getMaxModifiersCount(category: CategoryModifiers): Int {
        return if (category.maximumCount <= 0)
            99
        else category.maximumCount
    }

    /**
     * Fills the resource template with the category name and the count, worded for the current
     * activity field.
     */
    private fun getMinCountMessage(categoryName: String, minCount: Int): String {
        return String.format(
            ResourceStrings.getString(R.string.error_modifier_minimum), categoryName,
            ActivityFieldHelper.formatActivityFieldCount(SettingsPref.getActivityField(), minCount)
        )
    }

    private fun getMaxCountMessage(categoryName: String, maxCount: Int): String {
        return String.format(
            ResourceStrings.getString(R.string.error_modifier_maximum), categoryName,
            ActivityFieldHelper.formatActivityFieldCount(SettingsPref.getActivityField(), maxCount)
        )
    }
}
