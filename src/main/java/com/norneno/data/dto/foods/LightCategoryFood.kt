package com.norneno.data.dto.foods

/** A category as the menu's category bar shows it. */
class LightCategoryFood(val id: Int, val name: String?, var isActive: Boolean = false)
