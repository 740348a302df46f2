package com.norneno.domain.errorprocessor

/** Shows the user what went wrong with a server command. */
interface IErrorProcessor {
    /**
     * The controller calls this on the main thread, after the callback's onError.
     */
    fun processError(error: Throwable)
}
