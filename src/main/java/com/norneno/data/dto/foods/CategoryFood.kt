package com.norneno.data.dto.foods

/** A menu category, [sort]ed among its siblings; a sub-category names its [parentId]. */
class CategoryFood(
    val id: Int = 0,
    val sort: Int = 0,
    val parentId: Int = 0,
    val name: String? = null,
    var foods: MutableList<Food>? = null,
    var subCategories: MutableList<CategoryFood>? = null,
    val published: Boolean = false,
    val isNotExistsParent: Boolean = false
)
