package model

/**
 * What the menu's header tells: the delivery [time] or the cooking time ([isCookTime], for pickup),
 * the minimum order, the delivery cost (a number, or a text as the branch gives it) and the sum from
 * which delivery is free.
 */
data class HeaderMenuData(
    val time: String? = null,
    val isCookTime: Boolean = false,
    val minSum: Double = 0.0,
    val deliveryCost: String = "",
    val freeDeliverySum: Double = 0.0
) {
    val showTime: Boolean get() = time != null
    /**
     * An empty cost text hides the delivery cost line.
     */
    val showDeliveryCost: Boolean get() = deliveryCost.isNotEmpty()
    /**
     * Zero (the default) or a negative sum hides the free-delivery line.
     */
    val showFreeDelivery: Boolean get() = freeDeliverySum > 0
}
