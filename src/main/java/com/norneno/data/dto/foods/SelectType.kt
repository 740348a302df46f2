package com.norneno.data.dto.foods

/**
 * How modifiers of a category are picked: each at most once (ALL_ONE) or any number of times
 * (ALL_UNLIMITED) up to the category's maximum, or only one of them, once (ONE_ONE) or several
 * times (ONE_UNLIMITED).
 */
enum class SelectType { ALL_ONE, ALL_UNLIMITED, ONE_ONE, ONE_UNLIMITED }
