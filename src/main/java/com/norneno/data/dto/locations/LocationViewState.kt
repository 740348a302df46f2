package com.norneno.data.dto.locations

/** What changed on the location screen against the saved location. */
enum class LocationViewState { CHANGED_NOTHING, FIRST_START, CHANGED_COUNTY, CHANGED_CITY }
