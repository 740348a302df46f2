// Analytics event of a start from a launcher shortcut, sent through the analytics stand-in (analytics.Analytics).
package h1

import analytics.Analytics

object ShortcutAnalytics {

    fun log(name: String) = Analytics.log("shortcut $name")
}
