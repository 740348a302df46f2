/*
 * Exercises Basket and the managers that price it, SumManager and SpecialOfferManager, with foods
 * parsed from the JSON constants at the bottom. Pizza has a required sauce (Tomato 0 or Cheese 50)
 * and up to three Olives at 30. Cola costs 100 with no modifiers, and Cookie is free. The city
 * charges 150 delivery, free from 1000, and its pickup point gives 10 %. setUp clears the
 * location, settings and user prefs before each test. Listener counts are read after idling the
 * main looper for 60 ms, because several basket changes in that time reach a listener as one
 * update.
 */
package com.norneno.domain

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.norneno.data.dto.Client
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.locations.Country
import com.norneno.data.dto.settings.RegionalSettings
import com.norneno.data.dto.specialOffers.SpecialOffer
import com.norneno.data.pref.BasketPref
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.BranchDataResponse
import com.norneno.domain.managers.SpecialOfferManager
import com.norneno.domain.managers.SumManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BasketTest {

    private val gson = Gson()
    /**
     * A fresh Basket for each test instance. The prefs it reads are cleared in setUp.
     */
    private val basket = Basket()

    /**
     * Sets every modifier's count: the chosen sauce to 1, Olives (201) to olives, all others to 0.
     * Two pizzas built with the same arguments therefore carry the same choice.
     */
    private fun pizza(sauce: Int = 101, olives: Int = 0) = gson.fromJson(PIZZA, Food::class.java).apply {
        chosenParameter.categoryModifiers.flatMap { it.modifiers.orEmpty() }.filterNotNull().forEach {
            it.count = if (it.id == sauce) 1 else if (it.id == 201) olives else 0
        }
    }

    /**
     * parameterCount is the number of units that addFoodItem puts in.
     */
    private fun cola(count: Int) = gson.fromJson(COLA, Food::class.java).apply { parameterCount = count }

    private fun offer(json: String) = gson.fromJson(json, SpecialOffer::class.java)

    @Before
    fun setUp() {
        LocationPref.clear()
        SettingsPref.clear()
        UserPref.clear()
    }

    @Test
    fun foodWithModifiersMergesOnlyWithTheSameChoiceListenersHearOnceAndItKeeps() {
        var updates = 0
        basket.addUpdateListener(object : Basket.UpdateListener {
            override fun updated() {
                updates++
            }
        })
        // The two Tomato pizzas with 2 Olives merge into one line of 3. The gift pizza and the
        // paid Cheese pizza keep lines of their own, which gives counts 3, 1 and 1.
        basket.addFoodItem(pizza(olives = 2).apply { parameterCount = 2 })
        basket.addFoodItem(pizza(olives = 2).apply { parameterCount = 1 })
        // a paid pizza never joins a gift pizza with the same choice
        val gift = pizza(sauce = 102)
        basket.addItem(CartItem.freeItem(gift, gift.chosenParameter, 1, 7))
        basket.addFoodItem(pizza(sauce = 102).apply { parameterCount = 1 })

        assertEquals(listOf(3, 1, 1), basket.getItems().map { it.count })
        assertEquals(listOf(false, true, false), basket.getItems().map { it.isFreeItem })
        // Sums every line of parameter 11, gift included: 3 + 1 + 1 = 5.
        assertEquals(5, basket.getTotalCountForItem(11))
        // 500 + 2 olives at 30, and 500 + cheese at 50: the modifiers come with every unit
        assertEquals(3 * 560.0 + 550.0, SumManager.getTotalPriceOnlyFood(basket), 0.0)
        // The 60 ms idle lets the pending update run, and four adds are heard as one update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        assertEquals(1, updates)

        // kept across app starts
        BasketPref.setBasketItems(basket)
        // initFromBasketCache rebuilds from what BasketPref saved. Equal sums and diffIds show
        // that the lines, their modifiers and their gift flags survive.
        val restored = Basket().apply { initFromBasketCache(BasketPref.getBasketItems()!!) }
        assertEquals(SumManager.getTotalPriceOnlyFood(basket), SumManager.getTotalPriceOnlyFood(restored), 0.0)
        assertEquals(basket.getItems().map { it.diffId }, restored.getItems().map { it.diffId })
    }

    @Test
    fun plainFoodCountsAreSetCappedStepwiseAndRemoved() {
        // Without withSummation the count is set, not added, so cola(1) then cola(3) leaves 3.
        basket.addFoodItem(cola(1))
        basket.addFoodItem(cola(3))
        assertEquals(3, basket.getCountItemWithoutModifiers(21))
        // With withSummation the counts add: 3 + 98 = 101, capped at 99.
        basket.addFoodItem(cola(98), withSummation = true)
        assertEquals(99, basket.getCount())

        val line = basket.getItems().single()
        // The count is set straight on the line. The increment makes 3, and the two decrements
        // bring it back to 1.
        line.count = 2
        basket.incCountById(line)
        basket.decCountItemWithoutModifiers(21)
        basket.decCountById(line)
        assertEquals(1, basket.getCount())

        // The gift cola is not counted here, so the result stays 1.
        basket.addItem(CartItem.freeItem(cola(0), cola(0).chosenParameter, 1, 7))
        assertEquals(1, basket.getCountItemWithoutModifiers(21))
        basket.decCountById(line)
        // a basket with only a gift left is emptied
        assertTrue(basket.isEmpty())

        // a gift line before the paid one of the same parameter is neither counted nor lowered by the menu
        basket.addItem(CartItem.freeItem(cola(0), cola(0).chosenParameter, 1, 7))
        basket.addFoodItem(cola(2))
        assertEquals(2, basket.getCountItemWithoutModifiers(21))
        // The decrement lowers the paid line from 2 to 1 and leaves the gift at 1.
        basket.decCountItemWithoutModifiers(21)
        assertEquals(listOf(1, 1), basket.getItems().map { it.count })
        assertEquals(1, basket.getCountItemWithoutModifiers(21))
    }

    @Test
    fun promoCodesAreKeptOnceAndCountOnlyWhileTheServerAcceptsThem() {
        val promo = offer("""{"id":5,"type":"DISCOUNT","promoCode":"SALE10","discount":10,"discountType":"PERCENT"}""")
        // Of the three offers only id 5 is kept. The automatic offer 6 has no code, and the second
        // id 5 repeats a kept id.
        basket.addPromoCode(offer("""{"id":6,"isAutomatic":true}"""))
        basket.addPromoCode(promo)
        basket.addPromoCode(offer("""{"id":5,"promoCode":"OTHER"}"""))

        assertEquals(listOf(5), basket.getPromoCodeOffers().map { it.id })
        // The code lookup ignores case, so sale10 finds SALE10.
        assertTrue(basket.havePromoCode("sale10"))
        // With no offers confirmed as working, the promo stops counting in getOffers but stays in
        // getPromoOffers(onlyWork = false).
        basket.validatePromoWorkOffers(emptyList())
        assertTrue(basket.getOffers().isEmpty())
        assertEquals(1, basket.getPromoOffers(onlyWork = false).size)
        basket.removePromoCode(promo)
        assertFalse(basket.havePromoCode("SALE10"))
    }

    @Test
    fun giftsNeedTheirOfferAndTheMinimumSumAndNoMoreThanAllowed() {
        // Offer 7 allows one gift for baskets from 300.
        val gifts = offer("""{"id":7,"type":"FREE_ITEM","isAutomatic":true,"freeItemsCount":1,"minimumSum":300}""")
        val manager = SpecialOfferManager(basket)
        // One cola at 100 is under 300, so the offer lists no gift in the basket and allows none.
        basket.addFoodItem(cola(1))
        basket.updateFreeItemOffersWithItemsInBasket(manager, listOf(gifts))
        assertEquals(listOf(gifts), basket.getFreeItemOffersWithoutItemsInBasket())
        assertEquals(0, manager.getBasketMaxHaveFreeItems(gifts))

        // cola(4) sets the count to 4, giving 400, over the minimum.
        basket.addFoodItem(cola(4))
        basket.setAutoOffers(listOf(gifts))
        val cookie = gson.fromJson(COOKIE, Food::class.java)
        // Two cookies exceed freeItemsCount 1, so the check below drops them.
        basket.addItem(CartItem.freeItem(cookie, cookie.chosenParameter, 2, 7))
        var updates = 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        // The listener is added after the idle so updates from the earlier adds are not counted.
        basket.addUpdateListener(object : Basket.UpdateListener {
            override fun updated() {
                updates++
            }
        })
        basket.checkBasketForFreeItemsValid(ApplicationProvider.getApplicationContext(), manager)
        assertFalse(manager.isBasketHaveOfferFreeItems(gifts))
        // the screens hear that the gifts over the allowed number are gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        assertEquals(1, updates)

        // One cookie fits the allowance and stays.
        basket.addItem(CartItem.freeItem(cookie, cookie.chosenParameter, 1, 7))
        basket.checkBasketForFreeItemsValid(ApplicationProvider.getApplicationContext(), manager)
        assertTrue(manager.isBasketHaveOfferFreeItems(gifts))
        // Without the automatic offer the gift is removed, and only the paid cola is left.
        basket.setAutoOffers(emptyList())
        basket.checkBasketForFreeItemsValid(ApplicationProvider.getApplicationContext(), manager)
        assertEquals(listOf(false), basket.getItems().map { it.isFreeItem })
    }

    @Test
    fun totalIsFoodLessDiscountPlusDeliveryLessBonuses() {
        val city = gson.fromJson(CITY, City::class.java)
        LocationPref.country = Country(cityList = listOf(city))
        LocationPref.city = city
        SettingsPref.setRegionalSettings(gson.fromJson(BONUSES, RegionalSettings::class.java))
        // A balance of 50 caps what bonuses can pay.
        UserPref.client = Client(balance = 50.0)
        basket.addFoodItem(cola(3))
        basket.addPromoCode(offer("""{"id":5,"type":"DISCOUNT","promoCode":"SALE10","discount":10,"discountType":"PERCENT"}"""))

        val bonuses = SumManager.getBonusesToPay(basket)
        assertEquals(50.0, bonuses, 0.0)
        // Cola 3 × 100 = 300, less the 10 % promo (30), plus 150 delivery below 1000, less 50
        // bonuses gives 370.
        assertEquals(300 - 30 + 150 - 50.0, SumManager.getTotalPrice(basket, bonuses), 0.0)
        // Without the address and the discount only the food is counted: 300.
        assertEquals(300.0, SumManager.getTotalPrice(basket, includeAddress = false, withDiscount = false), 0.0)
        // 5 % of 300; paying with bonuses earns none, as the settings say
        assertEquals(15.0, SumManager.getMaxBonusesAccrual(basket, 0.0), 0.0)
        assertEquals(0.0, SumManager.getMaxBonusesAccrual(basket, bonuses), 0.0)

        // cola(12) sets the count to 12: 1200 reaches freeFrom 1000, so delivery is 0.
        basket.addFoodItem(cola(12))
        assertEquals(0.0, SumManager.getDeliveryPrice(basket, 0.0), 0.0)
        // 120 from the promo and 120 from the pickup point make the 240.
        LocationPref.pickup = city.pickupAddresses!!.single()
        // pickup: no delivery, and the pickup point's 10 % on top of the promo's
        assertEquals(1200 - 240.0, SumManager.getTotalPrice(basket), 0.0)
    }

    @Test
    fun validationAgainstTheCachedMenuDropsLinesItNoLongerServes() {
        // The lines are a pizza with Olives, a Tomato-only pizza and two colas.
        basket.addFoodItem(pizza(olives = 1).apply { parameterCount = 1 })
        basket.addFoodItem(pizza().apply { parameterCount = 1 })
        basket.addFoodItem(cola(2))
        // the new menu has no cola and no olives
        val menu = gson.fromJson("""{"data":{"foods":[${PIZZA.replace("201", "202")}]}}""", BranchDataResponse::class.java)
        // Marks this response as cached. The live response below is left unmarked and is checked
        // against an activity.
        menu.setCache(true)

        // Returns true when lines are dropped. The olive pizza and the cola go, leaving parameter
        // 11's plain pizza, and a second pass changes nothing and returns false.
        assertTrue(basket.validateBasketItems(ApplicationProvider.getApplicationContext(), menu))
        assertEquals(listOf(11), basket.getItems().map { it.parameterId })
        assertFalse(basket.validateBasketItems(ApplicationProvider.getApplicationContext(), menu))

        // a live menu that changed the price replaces the line and reports the change
        val live = gson.fromJson("""{"data":{"foods":[${PIZZA.replace("201", "202").replace("500", "520")}]}}""", BranchDataResponse::class.java)
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The kept pizza's price moves from 500 to 520. The result is true again, and the sum
        // follows at 520.
        assertTrue(basket.validateBasketItems(screen, live))
        assertEquals(520.0, SumManager.getTotalPriceOnlyFood(basket), 0.0)
    }

    /**
     * PIZZA's 201 and 500 are rewritten with replace in the validation test, so each must appear
     * only once in its text.
     */
    private companion object {
        const val PIZZA = """{"id":1,"name":"Pizza","published":true,"parameters":[{"parameterId":11,"price":500,
            "categoryModifiers":[{"id":1,"name":"Sauce","selectType":"ONE_ONE","isRequired":true,"modifiers":[
            {"id":101,"name":"Tomato","price":0},{"id":102,"name":"Cheese","price":50}]},
            {"id":2,"name":"Toppings","maximumCount":3,"modifiers":[{"id":201,"name":"Olives","price":30}]}]}]}"""
        const val COLA = """{"id":2,"name":"Cola","published":true,"parameters":[{"parameterId":21,"price":100}]}"""
        const val COOKIE = """{"id":3,"name":"Cookie","published":true,"parameters":[{"parameterId":31,"price":0}]}"""
        const val CITY = """{"id":5,"name":"Town","districts":[{"id":51,"branchId":510,"deliveryInfo":{"price":150,"freeFrom":1000}}],
            "pickupAddresses":[{"id":52,"branchId":520,"settings":{"discount":{"amount":"10","discountType":"PERCENT"}}}]}"""
        const val BONUSES = """{"bonusesSettings":{"enable":true,"ruleSettings":{"accrual":{"itemsPercent":5,"withdraw":false}}}}"""
    }
}
