/*
 * Passes each command to asyncManager and posts its outcome to the main looper, where the
 * callback's onSuccess or onError runs. The two clearing methods empty shared stores,
 * BranchDataCache among them, then call the optional listener.
 */
package com.norneno.domain.controller

import android.content.Context
import android.os.Handler
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.background.NorneNoAsyncManager
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.command.Command
import com.norneno.domain.errorprocessor.IErrorProcessor

/**
 * Runs commands on [asyncManager]; the failures of an [ErrorLoadCallback] also go to [errorProcessor].
 * [onFoodsCleared] and [onSettingsReset] tell the screens after [clearFoods] and [resetAllSettings].
 */
class NorneNoController(
    context: Context,
    private val errorProcessor: IErrorProcessor?,
    private val asyncManager: NorneNoAsyncManager,
    private val onFoodsCleared: (() -> Unit)?,
    private val onSettingsReset: (() -> Unit)?,
) : IController {

    /**
     * Posting through this handler puts every callback on the UI thread.
     */
    private val mainThread = Handler(context.mainLooper)

    override fun <T> execute(command: Command<T>, callback: BaseLoadCallback<T>) =
        execute(command, callback, callback.catchCache)

    override fun <T> execute(command: Command<T>, callback: BaseLoadCallback<T>, catchCache: Boolean) {
        asyncManager.execute(command, catchCache) { result ->
            mainThread.post {
                // Both handlers are optional: a null onSuccess or onError drops that outcome
                // silently.
                result.onSuccess { callback.onSuccess?.invoke(it) }.onFailure {
                    callback.onError?.invoke(it)
                    // Only ErrorLoadCallback failures reach the processor, after onError; a null
                    // processor shows nothing.
                    if (callback is ErrorLoadCallback) errorProcessor?.processError(it)
                }
            }
        }
    }

    override fun clearFoods() {
        BranchDataCache.setBranchData(null)
        onFoodsCleared?.invoke()
    }

    override fun resetAllSettings() {
        // Stored location and settings go first, then kept replies and the in-memory branch data,
        // before the screens are told.
        LocationPref.clear()
        SettingsPref.clear()
        asyncManager.clearCache()
        BranchDataCache.setBranchData(null)
        onSettingsReset?.invoke()
    }
}
