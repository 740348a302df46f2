package com.norneno.domain.command

import com.google.gson.reflect.TypeToken
import com.norneno.data.dto.history.Order
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.BaseResponse
import com.norneno.domain.Basket
import com.norneno.domain.managers.SumManager

/**
 * Places the order of [basket]: its lines, promo codes and bonuses, delivery to the chosen district
 * or pickup at the chosen point, the form's [fields] (by field name), [paymentType] and, for a
 * pre-order, its [time] (ms). The server checks it and keeps it for the session's client.
 */
class CreateOrderCommand(
    private val basket: Basket,
    private val fields: Map<String, String>,
    private val paymentType: String?,
    private val time: Long?
) : Command<Order>("orders/create", object : TypeToken<BaseResponse<Order>>() {}.type) {

    // Modifiers are flattened across their categories, skipping null lists and entries, and only
    // those with a positive count go. total is computed with the same getBonusesToPay value sent
    // as bonuses, so the two agree.
    override fun params() = location() + mapOf(
        "session_id" to UserPref.sessionId,
        "pickup" to LocationPref.isPickup(),
        "place_id" to LocationPref.baseBranch()?.id,
        "items" to basket.getItems().map { item ->
            mapOf(
                "food_id" to item.foodId,
                "parameter_id" to item.parameterId,
                "count" to item.count,
                "modifiers" to item.chosenParameter.categoryModifiers.flatMap { it.modifiers.orEmpty() }.filterNotNull()
                    .filter { it.count > 0 }.map { mapOf("id" to it.id, "count" to it.count) },
                "offer_id" to item.offerId
            )
        },
        "promo_codes" to basket.getPromoCodeOffers().map { it.promoCode },
        "bonuses" to basket.getBonusesToPay(),
        "total" to SumManager.getTotalPrice(basket, basket.getBonusesToPay()),
        "fields" to fields,
        "payment_type" to paymentType,
        "time" to time
    )

    // Null when the reply has no order.
    override fun result(reply: BaseResponse<*>) = reply.data as Order?
}
