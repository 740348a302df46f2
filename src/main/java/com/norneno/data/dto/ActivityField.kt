package com.norneno.data.dto

/** The shop's line of business; it picks the words and icons for items and counts. */
enum class ActivityField { FOOD_AND_DRINK }
