package contract

import com.norneno.data.dto.about.About
import com.norneno.data.dto.delivery.TimePeriod
import com.norneno.data.dto.pickup.PickupAddress
import progress.ProgressView

/**
 * The about screen's view (AboutViewImpl): the company's phone, pickup points, schedule and text, a pull to
 * refresh and the loading state.
 */
interface AboutView : ProgressView {
    fun setRefreshListener(listener: () -> Unit)
    /**
     * The phone, periods and addresses are each nullable, and the view has to accept a null for
     * each.
     */
    fun showAboutInfo(about: About, phone: String?, deliveryPeriods: List<TimePeriod>?, addresses: List<PickupAddress>?)
    fun showPickupAddresses(addresses: List<PickupAddress>)
    fun scheduleScrollToView()
}
