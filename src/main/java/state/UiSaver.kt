package state

import com.norneno.data.dto.feedback.OrderFeedback

/** What one screen leaves for the next: the order that the reviews screen opens its form with. */
object UiSaver {

    /**
     * Kept in memory only, so it is lost when the process ends; null means nothing is left.
     */
    private var orderFeedback: OrderFeedback? = null

    fun saveOrderFeedback(feedback: OrderFeedback?) {
        orderFeedback = feedback
    }

    fun savedOrderFeedback() = orderFeedback
}
