package com.norneno.domain

import com.crashlytics.CrashlyticsManager

/** Reports a crash, then hands it to the handler that was installed before (which ends the app). */
class CustomUncaughtExceptionHandler(app: App) : Thread.UncaughtExceptionHandler {

    /**
     * Captured at construction; if none was set, the crash is only reported.
     */
    private val next: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, error: Throwable) {
        CrashlyticsManager.logThrowable(error)
        next?.uncaughtException(thread, error)
    }
}
