package formatter

import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.history.Order
import p1.asString

/**
 * A pickup point with an empty name is shown by its address; no pickup address means delivery.
 */
object PickupTextFormatter {

    /** "Pickup: <point>" for an order collected at a pickup point, else the delivery text. */
    fun format(order: Order): String = order.pickupAddress
        ?.let { String.format(R.string.history_order_pickup.asString(), it.name.ifEmpty { it.address }) }
        ?: R.string.history_order_delivery.asString()
}
