package com.norneno.data.dto

/** A discount given in percent; any other value is an amount of money. */
enum class DiscountType { PERCENT }
