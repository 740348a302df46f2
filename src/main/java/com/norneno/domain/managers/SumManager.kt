package com.norneno.domain.managers

import com.norneno.data.dto.cart.CartItem
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.domain.Basket
import java.math.BigDecimal

/** The basket's sums: food, delivery, the total to pay, and the bonuses it can use and earn. */
object SumManager {

    /** What the paid items cost; gifts cost nothing. */
    fun getTotalPriceOnlyFood(basket: Basket): Double = round(paidItems(basket).sumOf { it.price() })

    /**
     * The food, less the discount ([withDiscount]), plus the delivery ([includeAddress]), less the
     * bonuses paid; never below zero.
     */
    fun getTotalPrice(
        basket: Basket,
        bonusesToPay: Double = 0.0,
        includeAddress: Boolean = true,
        withDiscount: Boolean = true
    ): Double {
        // Food 1000, bonuses 100, discount 50 and delivery 200 give 1050.
        var total = getTotalPriceOnlyFood(basket) - bonusesToPay
        if (withDiscount) total -= DiscountManager.getDiscount(basket)
        if (includeAddress) total += getDeliveryPrice(basket, bonusesToPay)
        // The clamp comes before rounding, so a discount plus bonuses larger than the sum gives 0,
        // never a negative total.
        return round(maxOf(total, 0.0))
    }

    /**
     * Nothing for pickup or an empty basket; else the district's price, or nothing once the items
     * that count for free delivery, less the discount and the bonuses paid, reach its free sum.
     */
    fun getDeliveryPrice(basket: Basket, bonusesToPay: Double): Double {
        val delivery = LocationPref.getDeliveryInfo()
        // A basket holding only gifts pays no delivery.
        if (!LocationPref.isDelivery() || delivery == null || paidItems(basket).isEmpty()) return 0.0
        val freeFrom = delivery.freeFrom
        // Only items flagged for free delivery count toward the free sum, yet the whole discount
        // and the bonuses still come off it.
        val sum = paidItems(basket).filter { it.cartSettings.freeDelivery }.sumOf { it.price() } -
            DiscountManager.getDiscount(basket) - bonusesToPay
        // With no free sum, delivery is always charged; with no price, it is free. For example,
        // free from 1500 with a sum of 1600 gives 0.
        return if (freeFrom != null && sum >= freeFrom) 0.0 else delivery.price ?: 0.0
    }

    /** The bonuses the order can be paid with: the client's balance, at most the items that allow it. */
    fun getBonusesToPay(basket: Basket): Double {
        // No client means a zero balance, and so no bonuses.
        val balance = UserPref.client?.balance ?: 0.0
        // An item that says nothing (null) allows bonuses; only an explicit false keeps it out.
        val allowed = paidItems(basket).filter { it.bonuses?.withdraw != false }.sumOf { it.price() }
        // A balance of 500 against 300 allowed gives 300; a negative balance gives 0.
        return round(maxOf(minOf(balance, allowed), 0.0))
    }

    /**
     * The bonuses the order earns: the accrual percent of the items that earn them. Paying with
     * bonuses earns nothing unless the settings allow it, and lowers the base when they say so.
     */
    fun getMaxBonusesAccrual(basket: Basket, bonusesToPay: Double): Double {
        if (bonusesToPay > 0 && !SettingsPref.returnBonusesWhenPayBonuses()) return 0.0
        // Same rule as for paying: null counts as earning.
        var base = paidItems(basket).filter { it.bonuses?.accrual != false }.sumOf { it.price() }
        if (bonusesToPay > 0 && SettingsPref.decreaseBonusesPayBonuses()) base -= bonusesToPay
        val percent = SettingsPref.getBonusItemPercent() ?: 0.0
        // Base 1000 at 5 percent gives 50, rounded to the bonuses precision rather than the money
        // one.
        return round(maxOf(base, 0.0) * percent / 100, LocationPref.getBonusesRound())
    }

    /** Money as the chosen city rounds it. */
    fun round(value: Double, precision: Int = LocationPref.getRoundPrecision()): Double =
        BigDecimal.valueOf(value).setScale(precision, LocationPref.getRoundMode()).toDouble()

    /**
     * Gifts are left out of every sum here.
     */
    private fun paidItems(basket: Basket) = basket.getItems().filter { !it.isFreeItem }

    /**
     * Every sum prices a line through this one call, so food, delivery and bonuses agree.
     */
    private fun CartItem.price() = chosenParameter.getCalculatedPriceFull(count, cartSettings.modifiersMultiplier)
}
