package history

import com.norneno.data.dto.history.Order

/** The order details screen: one order, and its cancel, pay, repeat and review actions. */
interface HistoryDetailsView {
    fun showProgress()
    fun hideProgress()
    fun showOrder(order: Order)
    /**
     * Each set* call hands the screen the action its button runs when tapped.
     */
    fun setCancelClick(action: () -> Unit)
    fun setPayClick(action: () -> Unit)
    fun setRepeatClick(action: () -> Unit)
    fun setWriteFeedback(action: () -> Unit)
}
