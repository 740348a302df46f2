package com.norneno.data.pref

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.norneno.domain.App

/** A SharedPreferences file ([sharedPrefName]) holding plain values and, as JSON, objects. */
abstract class Prefs {

    private val gson = Gson()

    /**
     * Fetched on every use and never cached here, so App.instance must exist by then.
     */
    private val preferences: SharedPreferences
        get() = App.instance.getSharedPreferences(sharedPrefName(), Context.MODE_PRIVATE)

    /**
     * Must differ per subclass: several subclasses reuse the key "KEY_1" in their own files.
     */
    abstract fun sharedPrefName(): String

    /** Wipes the whole file. */
    open fun clear() {
        // apply() writes to disk later; reads in this process see the change at once.
        preferences.edit().clear().apply()
    }

    /** Null when the key is missing or holds no JSON of [clazz]. */
    protected fun <T> getJsonObject(key: String, clazz: Class<T>): T? =
        getString(key, null)?.let { runCatching { gson.fromJson(it, clazz) }.getOrNull() }

    /** Null for null, so that saving it removes the key. */
    protected fun createJsonString(value: Any?): String? = value?.let(gson::toJson)

    protected fun getString(key: String, def: String?): String? = preferences.getString(key, def)

    protected fun saveString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    /**
     * All savers use apply(), so none reports a failed write.
     */
    protected fun getLong(key: String, def: Long) = preferences.getLong(key, def)

    protected fun saveLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    protected fun getInt(key: String, def: Int) = preferences.getInt(key, def)

    protected fun saveInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    protected fun getBoolean(key: String, def: Boolean) = preferences.getBoolean(key, def)

    protected fun saveBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
