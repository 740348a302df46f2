package com.norneno.data.dto.address

import com.norneno.data.dto.textdata.TextDataModelName

/**
 * A delivery address: the form's values by field, its place on the map, and for the server whether
 * it is added ([cityId]) or updated ([addressId]).
 */
class Address {
    /**
     * One value per field; setting a field again replaces it, and values are kept as typed, blank
     * ones too.
     */
    private val data: MutableMap<TextDataModelName, String> = HashMap()
    var id: Int? = null
    var addressId: Int? = null
    var cityId: Int? = null
    var actionType: String? = null
    var latitude: Double? = null
    var longitude: Double? = null

    /**
     * An empty name counts as no name, so callers need only check for null.
     */
    val name: String? get() = getData(TextDataModelName.ADDRESS_NAME)?.takeIf { it.isNotEmpty() }

    /** Street, house, housing and apartment, those that are filled, joined by ", ". */
    val addressString: String
        get() = listOf(TextDataModelName.STREET, TextDataModelName.HOME, TextDataModelName.HOUSING, TextDataModelName.APARTMENT)
            .mapNotNull { getData(it)?.takeIf(String::isNotBlank) }.joinToString(", ")

    /** A courier needs at least the street and the house. */
    fun isComplete() = !getData(TextDataModelName.STREET).isNullOrBlank() && !getData(TextDataModelName.HOME).isNullOrBlank()

    fun getData(name: TextDataModelName): String? = data[name]

    fun setData(name: TextDataModelName, value: String) {
        data[name] = value
    }
}
