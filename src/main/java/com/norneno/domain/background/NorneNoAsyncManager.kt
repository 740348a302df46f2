/*
 * Callers go through execute, which hands run to the executor; run builds the request, calls post,
 * falls back to the cache, parses the reply and checks it for an error. The cache key ties a reply
 * to its method and to its exact request JSON.
 */
package com.norneno.domain.background

import com.NorneNo.Spb1000Obedov.BuildConfig
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.ws.response.BaseResponse
import com.norneno.data.ws.response.BranchDataResponse
import com.norneno.domain.background.cache.INorneNoCacheManager
import com.norneno.domain.command.Command
import com.norneno.domain.exception.UnknownException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Runs commands against the shop server on a worker: posts the command's fields as JSON, turns an
 * error reply into its exception (NorneNoServerFactory) and keeps each good reply, which answers a
 * request with catchCache when the server can't be reached. The server is BuildConfig.SERVER_URL when
 * the build sets one, else the location's (LocationPref.getUrl()).
 */
class NorneNoAsyncManager(private val cacheManager: INorneNoCacheManager, executor: Executor?) {

    /**
     * A null executor means the shared daemon pool.
     */
    private val executor = executor ?: worker

    /**
     * done runs on the worker thread, and any exception from run reaches it as a failure.
     */
    fun <T> execute(command: Command<T>, catchCache: Boolean, done: (Result<T?>) -> Unit) {
        executor.execute { done(runCatching { run(command, catchCache) }) }
    }

    fun clearCache() = cacheManager.clear()

    private fun <T> run(command: Command<T>, catchCache: Boolean): T? {
        // The uuid is added to every request, so it is part of the cache key too.
        val request = gson.toJson(command.params() + ("uuid" to SettingsPref.getApplicationUUID()))
        val key = command.method + request
        var cached = false
        val body = try {
            post(command.method, request)
        } catch (e: IOException) {
            // Without catchCache, or with no cached body, the original IOException is rethrown.
            cached = catchCache
            (if (catchCache) cacheManager.get(key) else null) ?: throw e
        }
        val reply = try {
            gson.fromJson<BaseResponse<*>>(body, command.replyType)
        } catch (e: JsonParseException) {
            null
        } ?: throw UnknownException(body.take(200))
        if (reply.getError() != null) throw NorneNoServerFactory.getException(reply)
        // Error replies are never cached, and a reply read from the cache is not stored again.
        if (cached) (reply as? BranchDataResponse)?.setCache(true) else cacheManager.put(key, body)
        return command.result(reply)
    }

    private fun post(method: String, json: String): String {
        val connection = URL(BuildConfig.SERVER_URL.ifEmpty { LocationPref.getUrl() } + method).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(json.toByteArray()) }
            // Error statuses still return their body so that run can read the server's error
            // envelope; a reply with no body is an IOException, which lets the cache answer.
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            return stream?.bufferedReader()?.use { it.readText() } ?: throw IOException("HTTP ${connection.responseCode}")
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        val gson = Gson()
        /**
         * Threads are made on demand and are daemons, so they don't keep the process alive.
         */
        val worker: Executor = Executors.newCachedThreadPool { Thread(it, "server").apply { isDaemon = true } }
    }
}
