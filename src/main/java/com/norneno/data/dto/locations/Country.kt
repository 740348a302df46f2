package com.norneno.data.dto.locations

/**
 * A picker row with its cities, currency and formats; every field besides name may be absent.
 */
data class Country(
    override val name: String = "",
    val zone: String? = null,
    val phoneFormatId: String? = null,
    val cityList: List<City>? = null,
    val currency: Currency? = null,
    val format: Format? = null,
    val bonusCurrency: Symbol? = null
) : LocationModel {

    data class Currency(val code: String? = null, val currencyText: Symbol? = null)

    data class Symbol(val symbol: String? = null)

    /** [date]: a date-time pattern such as "HH:mm dd/MM/yyyy"; [cost]: a price pattern. */
    data class Format(val date: String? = null, val cost: String? = null)
}
