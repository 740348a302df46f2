package com.norneno.domain.background.cache

import android.content.Context

/** Keeps the replies in the app's "replies_cache" preferences, so they outlive the process. */
class NorneNoCacheManager(context: Context) : INorneNoCacheManager {

    /**
     * The request string itself is the key, so equal requests share one kept reply.
     */
    private val prefs = context.getSharedPreferences("replies_cache", Context.MODE_PRIVATE)

    override fun get(request: String): String? = prefs.getString(request, null)

    /**
     * apply() writes in the background; a get right after already sees the new reply.
     */
    override fun put(request: String, reply: String) = prefs.edit().putString(request, reply).apply()

    override fun clear() = prefs.edit().clear().apply()
}
