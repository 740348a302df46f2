package com.norneno.data.dto.locations

/** A row of the location picker: a country or a city. */
interface LocationModel {
    /**
     * The text the picker shows for this row.
     */
    val name: String
}
