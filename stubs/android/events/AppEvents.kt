// Analytics events of the app's screens, sent through the analytics stand-in (analytics.Analytics).
package events

import analytics.Analytics

object AppEvents {

    fun onWriteFeedbackOpened() = Analytics.log("write_feedback_opened")
}
