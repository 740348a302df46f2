/*
 * Builds the action row under one order-history entry: a pay button, a route-to-pickup button, a
 * details button and a collapsible courier map. bindOrder must run first. It stores the order,
 * works out each container's visibility from the order status, payment status, pickup preference
 * and pickup coordinates, and attaches the click handlers. After that, setMapExpanded or a tap on
 * the map container calls updateMapVisibility, which swaps the toggle title and resizes the map
 * wrapper, with or without animation. Taps are passed outward through the listener properties that
 * the host assigns.
 */
package com.norneno.presentation.feature.history.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import adapter.HistoryAdapter
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.history.OrderStatus
import com.norneno.data.dto.payment.Payment
import com.norneno.data.dto.payment.PaymentStatus
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.data.pref.LocationPref
import com.norneno.domain.managers.StatusOrderManager
import com.maps.OrderLocationMap
import app.display.PhoneDialer
import p1.ResourceStrings
import utils.animateCollapse
import utils.animateHeight
import extensions.bindView
import p1.dpToPx
import p1.getBackgroundColor
import p1.getAttrColor as getColorAttr
import p1.getDimenPx
import extensions.hide
import androidx.core.view.isVisible
import p1.setViewHeight as setHeight
import extensions.setVisible
import extensions.setVisible as show

class HistoryOrderButtonsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val payContainer: View by bindView(R.id.history_item_pay_container)
    private val routeContainer: View by bindView(R.id.history_item_route_container)
    private val detailsContainer: View by bindView(R.id.history_item_show_details_container)
    private val dividerPayRoute: View by bindView(R.id.history_item_divider_pay_route)
    private val dividerRouteDetails: View by bindView(R.id.history_item_divider_route_details)
    private val dividerDetailsMap: View by bindView(R.id.history_item_divider_details_map)
    private val mapContainer: View by bindView(R.id.history_item_location_map_container)
    private val mapTitle: TextView by bindView(R.id.history_item_location_map_title)
    private val mapWrapper: View by bindView(R.id.history_item_location_map_wrapper)
    // Full map height without the 2dp bottom gap
    private val mapWrapperHeight by lazy {
        context.getDimenPx(R.dimen.order_location_map_height) - context.dpToPx(2)
    }
    private val mapLocation: OrderLocationMap by bindView(R.id.history_item_location_map)

    /**
     * This flag is read only inside bindOrder, so it must be set before binding; when false, the
     * details container stays hidden whatever the map state.
     */
    var enableDetailsButton = true
    /**
     * setMapExpanded reads this to check the courier flag; until bindOrder has run it is null, so
     * setMapExpanded does nothing.
     */
    private var order: Order? = null

    init {
        // Inflates the button layout straight into this frame, so the ids bound above exist as its
        // children.
        inflate(context, R.layout.custom_order_buttons, this)
    }

    fun bindOrder(order: Order) {
        this.order = order

        // The pay button appears only when payment is waiting, the order is not cancelled and the
        // payment is online; because the status comparison comes first, isOnlinePay is reached
        // only when order.payment is non-null.
        val (status, paymentStatus) = StatusOrderManager.getOrderStatus(order) to order.payment?.status
        val isVisibleButton = paymentStatus == PaymentStatus.WAITING_FOR_PAYMENT
                && status != OrderStatus.STATUS_CANCELED && order.payment!!.isOnlinePay()
        payContainer.setVisible(isVisibleButton)
        if (isVisibleButton) {
            payContainer.setOnClickListener { handlePayClick(order) }
        } else {
            payContainer.setOnClickListener(null)
        }

        val pickupAddress = order.pickupAddress
        val isExistsCoordinates =
            pickupAddress != null && pickupAddress.coordinates != null && pickupAddress.coordinates.areInitCoordinates()
        val isExistsPickupAddress = isExistsCoordinates && pickupAddress != null
        // The route button needs three things: a work status, the pickup location preference, and
        // pickup coordinates that exist and report themselves initialised.
        routeContainer.setVisible(
            StatusOrderManager.isWorkStatus(order)
                    && LocationPref.isPickup()
                    && isExistsPickupAddress
        )
        // The listener is always attached; handleRouteClick quietly returns when the name or a
        // coordinate is missing.
        routeContainer.setOnClickListener { handleRouteClick(pickupAddress) }

        // The map is offered only for courier orders that are in transit; in every other case it
        // is hidden and its shown location is cleared.
        if (order.courier == true && StatusOrderManager.getOrderStatus(order) == OrderStatus.STATUS_IN_TRANSIT) {
            mapContainer.show()
            mapContainer.setOnClickListener { handleMapClick(order) }
        } else {
            mapContainer.hide()
            mapLocation.updateOrderLocation(null)
        }

        // Details shows only when the map container is hidden and enableDetailsButton is true; for
        // example, an in-transit courier order hides it.
        detailsContainer.setVisible(!(mapContainer.isVisible || !enableDetailsButton))
    }

    /**
     * This is a no-op unless the bound order has courier == true; the in-transit status is not
     * checked here.
     */
    fun setMapExpanded(isExpanded: Boolean, animation: Boolean) {
        if (order?.courier != true) {
            return
        }
        updateMapVisibility(isExpanded, animation)
    }

    /**
     * Runs after inflation from XML; it tints the frame and all three dividers with theme colours.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        setBackgroundColor(context.getBackgroundColor())
        dividerPayRoute.setBackgroundColor(context.getColorAttr(R.attr.colorBackground))
        dividerRouteDetails.setBackgroundColor(context.getColorAttr(R.attr.colorBackground))
        dividerDetailsMap.setBackgroundColor(context.getColorAttr(R.attr.colorBackground))
    }

    /**
     * With animation off, the wrapper height is set directly, either to mapWrapperHeight or to 0,
     * and a relayout is requested. With it on, the wrapper grows from its current height, or
     * collapses, over 300 ms.
     */
    private fun updateMapVisibility(isExpanded: Boolean, animation: Boolean = true) {
        mapTitle.text = ResourceStrings.getString(
            if (isExpanded) R.string.history_order_hide_map else R.string.history_order_show_map
        )

        if (!animation) {
            mapWrapper.setHeight(if (isExpanded) mapWrapperHeight else 0)
            mapLocation.setVisible(isExpanded)
            mapContainer.requestLayout()
        } else if (isExpanded) {
            // The map is made visible before the wrapper grows, so it can be seen while the
            // animation runs.
            mapLocation.setVisible(true)
            mapWrapper.animateHeight(
                mapWrapper.height,
                mapWrapperHeight,
                AccelerateInterpolator(),
                300L
            )
        } else {
            // Hide the map once the wrapper has fully collapsed
            mapWrapper.animateCollapse(
                interpolator = DecelerateInterpolator(),
                duration = 300L
            ).addUpdateListener { (it.animatedValue as? Int)?.let { if (it == 0) mapLocation.setVisible(false) } }
        }
    }

    private fun handlePayClick(order: Order) {
        // Without both an id and a payment, payClickListener is never called.
        val orderId = order.id ?: return
        val payment = order.payment ?: return
        payClickListener?.invoke(orderId, payment)
    }

    /**
     * A route needs the address name and both coordinates; the address line is passed on as it is,
     * and the coordinates are converted to Double.
     */
    private fun handleRouteClick(pickupAddress: PickupAddress?) {
        val address = pickupAddress ?: return
        val title = address.name ?: return
        val subTitle = address.address
        val latitude = address.coordinates?.latitude ?: return
        val longitude = address.coordinates.longitude ?: return

        PhoneDialer.openRoute(context, title, subTitle, latitude.toDouble(), longitude.toDouble())
    }

    private fun handleMapClick(order: Order) {
        // Expansion is inferred from the wrapper's current height. For example, a height of 0
        // means the map expands: the listener receives true and the order location is shown.
        val isExpanded = mapWrapper.height > 0
        expandListener?.onExpandChanged(!isExpanded)

        updateMapVisibility(!isExpanded)
        if (!isExpanded) {
            mapLocation.showOrderLocation(
                orderId = order.id,
                latitude = order.latitude,
                longitude = order.longitude
            )
        } else {
            mapLocation.updateOrderLocation(null)
        }
    }

    /**
     * Notified only by taps on the map container, not by setMapExpanded.
     */
    var expandListener: HistoryAdapter.ExpandListener? = null

    /**
     * The setter also hands the callback to the embedded map view before storing it.
     */
    var mapClickListener: ((orderId: String) -> Unit)? = null
        set(value) {
            mapLocation.setMapClickListener(value)
            field = value
        }

    /**
     * Called from handlePayClick, only once both the order id and the payment are known.
     */
    var payClickListener: ((orderId: String, payment: Payment) -> Unit)? = null

}
