package com.norneno.data.dto.foods

/** A group of modifiers with its picking rule and limits (0 = no limit). */
class CategoryModifiers(
    val id: Int = 0,
    val name: String = "",
    val modifiers: List<Modifier?>? = null,
    val selectType: SelectType = SelectType.ALL_UNLIMITED,
    val isRequired: Boolean = false,
    val minimumCount: Int = 0,
    val maximumCount: Int = 0
) {
    /** Exactly one modifier must be picked: the choice is part of the dish (a size, a sauce). */
    val isOnlyOneRequired: Boolean get() = isRequired && selectType == SelectType.ONE_ONE
}
