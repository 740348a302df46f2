// Analytics events of push notifications (opened or swiped away, by push type), sent through the analytics
// stand-in (analytics.Analytics).
package h1

import analytics.Analytics

object PushAnalytics {

    fun open(type: Enum<*>) = Analytics.log("push_opened ${type.name}")

    fun delete(type: Enum<*>) = Analytics.log("push_deleted ${type.name}")
}
