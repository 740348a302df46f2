package com.norneno.data.dto.foods

/** The menu ready to show: top categories, each with its foods and sub-categories. */
class MenuFood(val categories: MutableList<CategoryFood>)
