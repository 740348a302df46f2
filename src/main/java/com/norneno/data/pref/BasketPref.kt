/*
 * Saves a snapshot of the basket as JSON under one key; reading gives null when nothing is saved
 * or the JSON can't be parsed.
 */
package com.norneno.data.pref

import com.norneno.domain.Basket
import com.norneno.domain.BasketCache

/** The basket's items, kept across app starts. */
object BasketPref : Prefs() {

    private const val KEY_BASKET = "KEY_1"

    override fun sharedPrefName(): String = "basket_pref"

    fun setBasketItems(basket: Basket) = saveString(KEY_BASKET, createJsonString(basket.getBasketCache()))

    fun getBasketItems(): BasketCache? = getJsonObject(KEY_BASKET, BasketCache::class.java)
}
