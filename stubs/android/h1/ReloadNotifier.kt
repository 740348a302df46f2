// Analytics event of a list (re)load, sent through the analytics stand-in (analytics.Analytics).
package h1

import analytics.Analytics

object ReloadNotifier {

    fun notifyReload() = Analytics.log("list_reload")
}
