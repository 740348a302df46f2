package com.norneno.domain.command

import com.norneno.data.ws.response.BranchDataResponse

/** The chosen branch's data: its menu, offers and regional settings. */
class GetBranchDataCommand : Command<BranchDataResponse>("branch", BranchDataResponse::class.java) {
    /**
     * Nothing is stored here: the whole reply goes to the callback.
     */
    override fun params() = location()
}
