package com.norneno.domain.controller

import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.command.Command

/** Runs the app's server commands and hands their outcome to the callbacks on the main thread. */
interface IController {

    /**
     * Returns at once; the callback runs later, on the main thread.
     */
    fun <T> execute(command: Command<T>, callback: BaseLoadCallback<T>)

    /** As [execute], with catchCache given here instead of the callback's. */
    fun <T> execute(command: Command<T>, callback: BaseLoadCallback<T>, catchCache: Boolean)

    /** Drops the branch's foods kept in memory, so the menu loads again. */
    fun clearFoods()

    /** Forgets the location, the server settings and the kept replies, so the user chooses again. */
    fun resetAllSettings()
}
