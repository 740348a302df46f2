package com.norneno.domain.background.cache

/** The server's last good reply to each request, by request. */
interface INorneNoCacheManager {
    /**
     * Null when no reply for this request has been kept yet.
     */
    fun get(request: String): String?
    fun put(request: String, reply: String)
    fun clear()
}
