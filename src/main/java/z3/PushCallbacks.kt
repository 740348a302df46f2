package z3

import com.norneno.data.dto.AppFragmentStatus
import com.norneno.data.dto.push.FeedbackType

/** What the push service asks of the app's screen; called from the push SDK's thread. */
interface PushCallbacks {

    /**
     * These methods run on the push SDK's thread, so any view work has to be posted to the main
     * thread.
     */
    interface Listener {
        fun showFeedback(feedbackId: String?, feedbackType: FeedbackType)

        fun isAppInForeground(): Boolean

        /** Shows the chat message's arrival and tells where the app was (NOT_OPEN: nothing shown). */
        fun onChatMessage(title: String?): AppFragmentStatus
    }
}
