package com.norneno.domain.command

import com.norneno.data.pref.LocationPref
import com.norneno.data.ws.response.BaseResponse
import java.lang.reflect.Type

/**
 * One request to the shop server: its method (the path under the server's URL), the fields it sends,
 * the type its reply is read into, and what the callback gets from that reply.
 */
abstract class Command<T>(val method: String, val replyType: Type) {

    /**
     * A command that keeps the default result must pass a replyType that is T itself, since that
     * cast is unchecked.
     */
    abstract fun params(): Map<String, Any?>

    /** Runs on the worker with a good reply; the reply itself unless the command says otherwise. */
    @Suppress("UNCHECKED_CAST")
    open fun result(reply: BaseResponse<*>): T? = reply as T

    /**
     * Uses the no-argument getChainId(); GetLocationsCommand passes true instead.
     */
    protected fun location() = mapOf("chain_id" to LocationPref.getChainId(), "branch_id" to LocationPref.getBranchId())
}
