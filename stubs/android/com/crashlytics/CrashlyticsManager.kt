// Stand-in for the crash-report SDK (no registry serves it): reports go to the device log, tagged with the
// app, zone and user that App sets at start.
package com.crashlytics

import android.util.Log

object CrashlyticsManager {

    private var app = ""
    private var userId: String? = null

    fun setAppName(appName: String, zone: String) {
        app = "$appName ($zone)"
    }

    fun setUserId(id: String?) {
        userId = id
    }

    fun logThrowable(throwable: Throwable) {
        Log.e("CrashReport", "$app, user $userId", throwable)
    }
}
