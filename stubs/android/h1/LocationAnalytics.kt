// Analytics events of the location choice, sent through the analytics stand-in (analytics.Analytics).
package h1

import analytics.Analytics

object LocationAnalytics {

    fun trackOpened() = Analytics.log("location_opened")

    fun sendShortcut(value: Boolean) = Analytics.log("location_shortcut $value")
}
