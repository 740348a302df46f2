package com.norneno.data.ws.response

import com.norneno.data.dto.foods.CategoryFood
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.settings.RegionalSettings
import com.norneno.data.dto.specialOffers.SpecialOffer

/** The chosen branch's menu: foods, the gifts of free-item offers, categories and offers. */
class BranchDataResponse : BaseResponse<BranchDataResponse.BranchData>() {

    /** Set when this reply was served from the cache rather than the server. */
    @Transient
    private var cache = false

    fun isCache() = cache

    fun setCache(cache: Boolean) {
        this.cache = cache
    }

    /**
     * Null when the reply has no data.
     */
    val regionalSettings: RegionalSettings? get() = data?.regionalSettings

    /** The menu's foods, or (paid false) the gifts that free-item offers give. */
    fun getItems(paid: Boolean): List<Food>? = if (paid) data?.foods else data?.freeFoods

    /**
     * Any list may be null when the server leaves it out.
     */
    class BranchData(
        val foods: List<Food>? = null,
        val freeFoods: List<Food>? = null,
        val categories: List<CategoryFood>? = null,
        val specialOffers: List<SpecialOffer>? = null,
        val regionalSettings: RegionalSettings? = null
    )
}
