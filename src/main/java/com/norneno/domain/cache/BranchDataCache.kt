package com.norneno.domain.cache

import com.norneno.data.ws.response.BranchDataResponse

/** The chosen branch's data (menu, offers, regional settings) as last loaded, in memory. */
object BranchDataCache {

    /**
     * Memory only: null until loaded, after a restart, and again after clearFoods or
     * resetAllSettings.
     */
    private var branchData: BranchDataResponse? = null

    /** Special offer id -> whether the server accepted it for this client; they change with orders. */
    val specialOffersOnlineChecks = mutableMapOf<Int, Boolean>()

    fun getBranchData(): BranchDataResponse? = branchData

    fun setBranchData(data: BranchDataResponse?) {
        branchData = data
    }

    /**
     * Drops every check at once, so each offer is checked again.
     */
    fun clearSpecialOffersOnlineChecks() = specialOffersOnlineChecks.clear()
}
