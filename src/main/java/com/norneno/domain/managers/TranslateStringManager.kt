/*
 * Resolves display strings, preferring a translation map supplied by a GetTranslateCommand
 * response over the app's own string resources. Creating the object starts a load, and every
 * public lookup starts another one while the map is still empty. The isLoading flag keeps requests
 * from overlapping, while the lookup itself continues with whatever the map holds at that moment.
 * When a key is missing, lookups fall back to a string resource of the same name. Plural lookups
 * rebuild the resource name from the quantity category that the R.plurals.plurals resource
 * reports.
 */
package com.norneno.domain.managers

import androidx.annotation.StringRes
import com.NorneNo.Spb1000Obedov.R
import com.crashlytics.CrashlyticsManager
import com.norneno.data.ws.response.TranslateResponse
import com.norneno.domain.App
import com.norneno.domain.background.NorneNoAsyncManager
import com.norneno.domain.background.cache.NorneNoCacheManager
import com.norneno.domain.background.cache.INorneNoCacheManager
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.command.GetTranslateCommand
import com.norneno.domain.controller.NorneNoController
import com.norneno.domain.controller.IController

object TranslateStringManager {

    private val context = App.instance
    /**
     * Set before a request and cleared in both the success and the error callback, so a new load
     * can start only after the previous one has answered.
     */
    private var isLoading = false
    private val translates: MutableMap<String, String> = mutableMapOf()
    /**
     * Suffixes recognised as plural categories when stripping a resource name.
     */
    private val plurals = listOf("few", "many", "one", "other", "two", "zero")
    private val cacheManager: INorneNoCacheManager = NorneNoCacheManager(context)
    private val asyncManager = NorneNoAsyncManager(cacheManager, null)
    private val controller: IController = NorneNoController(context, null, asyncManager, null, null)

    init {
        loadTranslates()
    }

    private fun findTranslateName(name: String): String? = translates[name]

    private fun getFormattedString(defaultTranslate: String, vararg formatArgs: Any): String =
        if (formatArgs.isEmpty()) defaultTranslate else String.format(defaultTranslate, *formatArgs)

    /**
     * Android returns names like "pkg:string/title"; taking the part after the slash leaves the
     * entry name "title".
     */
    private fun getResourceName(resId: Int): String = context.resources.getResourceName(resId).split("/")[1]

    /**
     * Data that is not a map leaves the current translations untouched. A valid map replaces them
     * completely, so keys absent from the new response are dropped.
     */
    internal fun initResponse(response: TranslateResponse) {
        @Suppress("UNCHECKED_CAST")
        val map = response.data as? Map<String, String> ?: return
        translates.clear()
        translates.putAll(map)
    }

    /**
     * Lookup order: translation map, then a string resource found by name, then an empty string.
     * An id of 0 means no such resource exists; exceptions are logged only when enableCrashlytics
     * is true.
     */
    fun getTranslateString(resName: String, enableCrashlytics: Boolean): String {
        if (translates.isEmpty()) {
            loadTranslates()
        }

        findTranslateName(resName)?.let { return it }

        val id = context.resources.getIdentifier(resName, "string", context.packageName)
        if (id == 0) {
            return ""
        }
        return try {
            context.getString(id)
        } catch (e: Exception) {
            if (enableCrashlytics) {
                CrashlyticsManager.logThrowable(e)
            }
            ""
        }
    }

    /**
     * There is no empty-string fallback here; the resource id is assumed valid and its own text is
     * returned when no translation exists.
     */
    fun getTranslateString(@StringRes resId: Int): String {
        if (translates.isEmpty()) {
            loadTranslates()
        }
        val resourceName = getResourceName(resId)
        return findTranslateName(resourceName) ?: context.getString(resId)
    }

    fun getTranslatedQuantityString(@StringRes resId: Int, quantity: Int, vararg formatArgs: Any): String {
        if (translates.isEmpty()) {
            loadTranslates()
        }

        var resourceName = getResourceName(resId)

        // Strip plural suffixes so the quantity-specific suffix can be appended below
        for (plural in plurals) {
            if (resourceName.endsWith("_$plural")) {
                // replace removes every occurrence of the suffix, not just the trailing one.
                resourceName = resourceName.replace("_$plural", "")
            }
        }

        // The returned text is used as the category word. For "items_one" with quantity 5, a
        // result of "many" produces "items_many".
        val templateType = context.resources.getQuantityString(R.plurals.plurals, quantity)
        val pluralRes = "${resourceName}_${templateType}"

        findTranslateName(pluralRes)?.let { return getFormattedString(it, *formatArgs) }

        val id = context.resources.getIdentifier(pluralRes, "string", context.packageName)
        if (id == 0) {
            return ""
        }
        // Format arguments are applied to the resource text the same way as to a translated
        // template.
        return getFormattedString(context.getString(id), *formatArgs)
    }

    private fun loadTranslates() {
        if (isLoading) {
            return
        }
        isLoading = true
        controller.execute(GetTranslateCommand(), BaseLoadCallback<TranslateResponse>().apply {
            catchCache = true
            onSuccess = { response ->
                initResponse(response)
                isLoading = false
            }
            onError = {
                isLoading = false
            }
        })
    }
}
