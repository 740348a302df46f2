package com.norneno.data.pref

/** The foods the customer marked as favourites, by id, kept on the device. */
object FavoritePref : Prefs() {

    private const val KEY_FAVORITES = "KEY_1"

    override fun sharedPrefName(): String = "favorite_pref"

    /**
     * Saved as a JSON array; empty when nothing is saved or the JSON does not parse.
     */
    var favorites: List<Int>
        get() = getJsonObject(KEY_FAVORITES, Array<Int>::class.java)?.toList() ?: emptyList()
        set(value) = saveString(KEY_FAVORITES, createJsonString(value))
}
