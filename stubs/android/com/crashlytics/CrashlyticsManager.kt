// Stand-in for the crash-report SDK (no registry serves it): reports go to the device log, tagged with the
// app, zone and user that App sets at start and the screen that ErrorReporter names.
package com.crashlytics

import android.util.Log

object CrashlyticsManager {

    private var app = ""
    private var userId: String? = null
    private var screen: String? = null

    fun setAppName(appName: String, zone: String) {
        app = "$appName ($zone)"
    }

    fun setUserId(id: String?) {
        userId = id
    }

    fun setScreen(name: String) {
        screen = name
    }

    fun logThrowable(throwable: Throwable) {
        Log.e("CrashReport", "$app, user $userId, screen $screen", throwable)
    }
}
