/*
 * Keeps the shopping cart: a list of CartItem rows, automatic offers, promo-code offers, free-item
 * offers not yet claimed, and an amount of bonuses to pay. Every mutating call edits the lists in
 * place and then calls notifyListeners, which debounces on the main looper so that a burst of
 * changes yields a single updated() round about 50 ms after the last change. removeItem and
 * checkBasketItems clear the whole basket, offers included, once no paid row is left.
 * validateBasket and validateBasketItems reconcile rows against a BranchDataResponse, and
 * checkBasketForFreeItemsValid trims free rows whose offer is gone or whose limit is exceeded.
 */
package com.norneno.domain

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.foods.CategoryModifiers
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.Modifier
import com.norneno.data.dto.specialOffers.SpecialOffer
import com.norneno.data.ws.response.BranchDataResponse
import com.norneno.domain.managers.SpecialOfferManager
import com.norneno.domain.managers.menu.FoodBasketManager
import java.io.Serializable
import p1.ResourceStrings.getString as getLocalizedString
import p1.showMessageDialog

class Basket : Serializable {
    /**
     * Bound to the main looper, so updated() always runs on the main thread, whichever thread
     * changed the basket.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var items: MutableList<CartItem> = ArrayList()
    private val autoSpecialOffers: MutableList<SpecialOffer> = ArrayList()
    private val promoSpecialOffers: MutableList<SpecialOffer> = ArrayList()
    private val freeItemOffersWithoutItemsInBasket: MutableList<SpecialOffer> = ArrayList()

    private var bonusesToPay: Double = 0.0

    /**
     * Only the items list goes into the cache; offers and the bonus amount are not part of it.
     */
    fun getBasketCache() = BasketCache(items)

    /**
     * Replaces the rows and leaves all offer lists untouched; a cache with null items leaves the
     * basket empty.
     */
    fun initFromBasketCache(basketCache: BasketCache) {
        items.clear()
        basketCache.items?.let(items::addAll)
        notifyListeners()
    }

    /*region update*/

    interface UpdateListener {
        fun updated()
    }

    fun addUpdateListener(updateListener: UpdateListener) {
        // A listener registered twice still gets one updated() per flush.
        if (this.updateListeners.contains(updateListener)) return

        this.updateListeners.add(updateListener)
    }

    fun removeUpdateListener(updateListener: UpdateListener) {
        this.updateListeners.remove(updateListener)
    }

    private fun notifyListeners() {
        // Cancels the pending flush before posting a new one, so changes at 0, 20 and 40 ms
        // produce a single callback near 90 ms.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(notifyListenersTask, 50)
    }

    private val notifyListenersTask = Runnable {
        updateListeners.forEach { it.updated() }
    }

    private val updateListeners: MutableList<UpdateListener> = ArrayList()

    // endregion

    //region api

    fun isEmpty() = items.isEmpty()

    /**
     * The timestamp is set before the lookup. When an equal row exists (isClone), only its count
     * grows, for example from 2 to 5 when adding 3, and the passed item and its timestamp are
     * dropped. No 99 cap applies here.
     */
    fun addItem(item: CartItem) {
        item.timestampCreate = System.currentTimeMillis()
        val found = findExistCartItem(item)
        if (found == null) {
            items.add(item)
        } else {
            found.count = (found.count + item.count)
        }
        notifyListeners()
    }

    /**
     * Only the first matching row is read, and rows whose chosen parameter has modifiers count as
     * 0.
     */
    fun getCountItemWithoutModifiers(parameterId: Int): Int {
        // Free items are skipped so menu counters show only paid quantity.
        val item = items.firstOrNull {
            it.parameterId == parameterId && it.chosenParameter.modifiersCount == 0 && !it.isFreeItem
        }
        item ?: return 0
        return item.count
    }

    /**
     * Also matches rows whose parameter holds only one required modifier, so a menu minus button
     * can step those down. A row reaching zero goes through removeItem, which may clear the
     * basket.
     */
    fun decCountItemWithoutModifiers(parameterId: Int) {
        val item = items.firstOrNull {
            it.parameterId == parameterId && !it.isFreeItem
                    && (it.chosenParameter.modifiersCount == 0 || it.chosenParameter.isContainOnlyOneOneReqModifiers)
        }
        item ?: return
        item.decCount()
        if (item.count <= 0) {
            removeItem(item)
        }
        notifyListeners()
    }

    /**
     * Matches by diffId, so a copy of a row removes the stored one. checkBasketItems then repeats
     * the empty and free-only check.
     */
    fun removeItemById(item: CartItem) {
        val found = items.firstOrNull { it.diffId == item.diffId }
        found ?: return
        removeItem(found)
        checkBasketItems()
    }

    fun incCountById(item: CartItem) {
        // Free rows cannot be raised by the user.
        if (item.isFreeItem) return
        val found = items.firstOrNull { it.diffId == item.diffId }
        found ?: return
        found.incCount()
        notifyListeners()
    }

    fun decCountById(item: CartItem) {
        val found = items.firstOrNull { it.diffId == item.diffId }
        found ?: return
        found.decCount()
        // removeItem notifies on its own; otherwise checkBasketItems notifies.
        if (found.count <= 0) removeItem(found)
        else checkBasketItems()
    }

    fun addPromoCode(offer: SpecialOffer) {
        // Non-promo offers are ignored, and an id already present is not added twice.
        if (!offer.isPromo) return
        val exist = promoSpecialOffers.any { offer.id == it.id }
        if (exist) return
        promoSpecialOffers.add(offer)
        notifyListeners()
    }

    fun removePromoCode(offer: SpecialOffer) {
        // Listeners hear of it only when something was actually removed.
        val removed = promoSpecialOffers.removeAll { it.id == offer.id }
        if (removed) {
            notifyListeners()
        }
    }

    private fun checkBasketItems() {
        // Once paid rows are gone, clear also drops the free rows and every offer.
        if (items.isEmpty() || isOnlyFreeItemsInBasket()) clear()
        notifyListeners()
    }

    fun addFoodItem(
        food: Food?,
        withSummation: Boolean = false,
        isRequiredModifiersFromMenu: Boolean = false,
        isMinusClickMenu: Boolean = false
    ) {
        food ?: return
        val hasModifiers = food.isChosenParameterWithModifiers
        // Foods with modifiers go to addFoodItemWithModifiers, except for a menu minus click,
        // which falls through to the plain path below.
        if (hasModifiers && !isMinusClickMenu) return addFoodItemWithModifiers(
            food,
            isRequiredModifiersFromMenu
        )
        val item = items.firstOrNull {
            food.chosenParameter.sameWithParameter(it.chosenParameter) && !it.isFreeItem
        }
        val count = food.getParameterCount()
        if (item == null) {
            // A new row takes the food's current count and a fresh copy of the chosen parameter's
            // offers. This happens even when that count is 0.
            val cartItem = CartItem(food, food.chosenParameter, count)
            cartItem.timestampCreate = System.currentTimeMillis()
            cartItem.clearItemOffers()
            food.getChosenParameter().specialOffers.forEach { offer ->
                cartItem.addSpecialOffers(offer)
            }
            items.add(cartItem)
        } else {
            // Removed straight from the list, so unlike removeItem this neither clears offers nor
            // checks for free-only rows.
            if (count == 0) items.remove(item)
            else if (withSummation) 
                // Summation adds to the stored count, capped at 99; for example, 97 + 5 gives 99,
                // while without summation the count becomes 5.
                item.setCount(setMaxCountItems(item.count, count))
            else 
                item.count = count
        }
        notifyListeners()
    }

    private fun setMaxCountItems(itemCount: Int, incCount: Int): Int {
        val result = itemCount + incCount
        // Caps the sum at 99, for example 60 + 50 gives 99.
        return if (result <= 99) result
        else 99
    }

    private fun addFoodItemWithModifiers(food: Food, isRequiredModifiersFromMenu: Boolean = false) {
        val parameterCount = food.getParameterCount()
        // A zero count means nothing was picked, so nothing is added and the food's count is not
        // reset.
        if (parameterCount == 0) return
        val item = findExistFood(food)
        if (item == null) {
            val cartItem = CartItem(food, food.chosenParameter, food.getParameterCount())
            cartItem.timestampCreate = System.currentTimeMillis()
            cartItem.clearItemOffers()
            food.getChosenParameter().specialOffers.forEach { offer ->
                cartItem.addSpecialOffers(offer)
            }
            items.add(cartItem)
        } else {
            val count = item.count
            val resultCount = count + parameterCount
            // The cap is checked first. Existing 3 with 2 picked gives 5. If the parameter has one
            // required modifier and the call came from the menu, the row grows by 1 and gives 4.
            // Existing 98 with 2 picked gives 99 in both cases.
            val newCount = if (resultCount > 99) 99
            else with(food.getChosenParameter()) {
                if (isContainOnlyOneOneReqModifiers && isRequiredModifiersFromMenu) {
                    count + 1
                } else resultCount
            }
            item.count = newCount
        }
        // Resets the food's picked count so the next add starts from zero.
        food.clearParameterCount()
        notifyListeners()
    }

    /**
     * bonusesToPay is kept across a clear.
     */
    fun clear(afterSendOffer: Boolean = false) {
        items.clear()
        autoSpecialOffers.clear()
        promoSpecialOffers.clear()
        freeItemOffersWithoutItemsInBasket.clear()
        notifyListeners()
    }

    fun removeItem(item: CartItem) {
        items.remove(item)
        // Removing the last paid row also clears free rows and offers; the repeated notify is
        // merged by the debounce.
        if (items.isEmpty() || isOnlyFreeItemsInBasket()) clear()
        notifyListeners()
    }

    fun removePromoByItem(cartItem: CartItem) {
        // Only the first promo offer whose action ids include this row's parameter is removed, and
        // listeners are not notified.
        val removedItem = promoSpecialOffers.firstOrNull { offer ->
            offer.itemsActionIds.contains(cartItem.parameterId)
        } ?: return
        promoSpecialOffers.remove(removedItem)
    }

    fun havePromoCode(promoCode: String?): Boolean {
        promoCode ?: return false
        // Compared without regard to case, so a code typed in any case matches the stored one.
        return promoSpecialOffers.any { promoCode.equals(it.promoCode, ignoreCase = true) }
    }

    fun setBonusesToPay(bonusesToPay: Double, notify: Boolean) {
        this.bonusesToPay = bonusesToPay
        // Passing false lets a caller store the value without triggering an update round.
        if (notify) notifyListeners()
    }

    fun getBonusesToPay() = bonusesToPay

    fun getOffers(): List<SpecialOffer> {
        // Automatic offers come first, followed only by promo offers flagged as working.
        return autoSpecialOffers + getPromoOffers()
    }

    fun getFreeItemOffersWithoutItemsInBasket(): List<SpecialOffer> {
        return freeItemOffersWithoutItemsInBasket
    }

    fun updateFreeItemOffersWithItemsInBasket(
        offerManager: SpecialOfferManager,
        offers: List<SpecialOffer>
    ) {
        // Keeps visible free-item offers that are automatic or whose promo code was entered, minus
        // those the offer manager already finds in the basket. The list is replaced without
        // notifying.
        val freeItem = offers.filter { 
            it.isFreeItemType && it.isItVisible() && (it.isAutomatic || havePromoCode(it.promoCode))
        }.filter { offer -> 
            !offerManager.isBasketHaveOfferFreeItems(offer)
        }
        freeItemOffersWithoutItemsInBasket.clear()
        freeItemOffersWithoutItemsInBasket.addAll(freeItem)
    }

    fun setAutoOffers(offers: List<SpecialOffer>) {
        // Replaces the list without notifying listeners.
        autoSpecialOffers.clear()
        autoSpecialOffers.addAll(offers)
    }

    fun getPromoCodeOffers() = promoSpecialOffers

    fun getItems() = items

    fun getPromoOffers(onlyWork: Boolean = true): List<SpecialOffer> {
        return if (onlyWork) {
            // The working flag is the one set by validatePromoWorkOffers.
            promoSpecialOffers.filter { it.getOfferPromoWork() }
        } else {
            promoSpecialOffers
        }
    }

    fun validatePromoWorkOffers(workPromoOffers: List<SpecialOffer>) {
        // Promo offers are never dropped here, only flagged by whether their id is in the working
        // list.
        promoSpecialOffers.forEach { offer ->
            val inWorkingOffers = workPromoOffers.any { it.id == offer.id }
            offer.setOfferPromoWork(inWorkingOffers)
        }
    }

    /**
     * Sums counts of rows for this parameter whose picked modifiers (count > 0) are exactly one
     * from only-one-required categories and none from other categories. Rows of 2 and 3, where the
     * second also has an optional modifier picked, give 2. With no other category,
     * optionalModifiers is null and the row is not counted.
     */
    fun getTotalWithOneOneModifiers(parameterId: Int): Int {
        val itemsWithParamId = items.filter { it.parameterId == parameterId }
        val itemsWithOnlyOneReqModifier = mutableListOf<CartItem>()
        itemsWithParamId.forEach { cartItem ->
            val categoryModifiersList = cartItem.chosenParameter.categoryModifiers
            val groupedModifiers = categoryModifiersList.groupBy { it.isOnlyOneRequired }
            val requiredModifiers = groupedModifiers[true]?.flattenModifiers()?.filter { it.count > 0 }
            val optionalModifiers = groupedModifiers[false]?.flattenModifiers()?.filter { it.count > 0 }
            val isContainOnlyOneOneReqModifiers =
                requiredModifiers?.size == 1 && optionalModifiers?.isEmpty() == true
            if (isContainOnlyOneOneReqModifiers) itemsWithOnlyOneReqModifier.add(cartItem)
        }
        return itemsWithOnlyOneReqModifier.sumOf { it.count }
    }

    private fun List<CategoryModifiers>.flattenModifiers(): List<Modifier> {
        // Null modifier lists and null entries are dropped.
        return this.map { it.modifiers.orEmpty() }.flatten().filterNotNull()
    }

    fun getTotalCountForItem(parameterId: Int): Int {
        // Free rows are included in the total.
        val itemsWithParamId = items.filter { it.parameterId == parameterId }
        return itemsWithParamId.sumOf { it.count }
    }

    fun validateBasket(context: Context, response: BranchDataResponse): Boolean {
        // Item changes raise the dialog; pruning automatic offers also counts as a change, and
        // either leads to one notify.
        var result = validateBasketItems(context, response)
        if (result) {
            context.showMessageDialog(
                R.string.basket_items_changed, onOk = { }
            )
        }
        if (updateAutoOffers()) result = true
        if (result) notifyListeners()
        return result
    }

    private fun updateAutoOffers(): Boolean {
        var changed = false
        // Drops automatic offers that are no longer visible and reports a change when the size
        // shrank.
        autoSpecialOffers.filter { it.isItVisible() }.also { filteredOffers ->
            if (filteredOffers.size != autoSpecialOffers.size) changed = true
            autoSpecialOffers.clear()
            autoSpecialOffers.addAll(filteredOffers)
        }
        return changed
    }

    //endregion

    private fun isOnlyFreeItemsInBasket(): Boolean {
        // An empty list returns true, so callers treat "nothing left" and "only free rows" alike.
        for (item in items) {
            if (!item.isFreeItem) return false
        }
        return true
    }

    private fun findExistCartItem(candidate: CartItem): CartItem? {
        // Equality is decided by isClone, not by diffId.
        return items.firstOrNull { candidate.isClone(it) }
    }

    private fun findExistFood(food: Food): CartItem? {
        // The same lookup as addFoodItem: the first non-free row with the same parameter.
        return items.firstOrNull { food.chosenParameter.sameWithParameter(it.chosenParameter) && !it.isFreeItem }
    }

    fun checkBasketForFreeItemsValid(context: Context, offerManager: SpecialOfferManager) {
        val freeItemOffers = getOffers().filter { it.isFreeItemType }
        val freeItems = items.filter { it.isFreeItem }
        // Returns early when there are no free-item offers and no free rows.
        if (freeItemOffers.isEmpty() && freeItems.isEmpty()) return
        // Only removed rows are detected; counts are never changed here.
        val countBefore = items.size
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (!item.isFreeItem) continue
            val offer = freeItemOffers.firstOrNull { it.id == item.offerId }
            // A free row whose offer is no longer listed is removed, with one toast for each such
            // row.
            if (offer == null) {
                iterator.remove()
                Toast.makeText(
                    context,
                    getLocalizedString(R.string.basket_items_changed),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                val maxFreeItems = offerManager.getBasketMaxHaveFreeItems(offer)
                // Summed over the live list, so earlier removals lower the total. With a max of 1
                // and two rows of count 1, the first row sees 2 and is removed, and the second
                // sees 1 and stays.
                val countInBasket = items.filter { it.offerId == offer.id }.sumOf { it.count }
                if (countInBasket > maxFreeItems) iterator.remove()
            }
        }
        // Listeners hear of the removed free items.
        if (items.size != countBefore) notifyListeners()
    }

    fun validateBasketItems(context: Context, response: BranchDataResponse): Boolean {
        val iterator = items.listIterator()
        var hasChanges = false
        while (iterator.hasNext()) {
            val basketItem = iterator.next()
            // every matching parameter is processed; the last match is kept
            var foundFood: Food? = null
            // Paid rows are looked up in one set of foods and free rows in the other, chosen by
            // the isFreeItem flag.
            val foods = response.getItems(!basketItem.isFreeItem)
            if (foods != null) {
                for (food in foods) {
                    val parameters = food.parameters ?: continue
                    for (parameter in parameters) {
                        if (parameter.parameterId != basketItem.parameterId) continue
                        foundFood = food.clone().apply {
                            chosenParameter = parameter.clone().apply {
                                // The clone keeps the count of the row's chosen parameter, so
                                // modifier checks compare against what the user picked.
                                count = basketItem.chosenParameter.count
                            }
                            // Cached responses only confirm that the row exists; live responses
                            // rebuild it through FoodBasketManager.
                            if (!response.isCache()) {
                                val updatedItem = FoodBasketManager.updateCartItemFood(
                                    basketItem, this, basketItem.count, response
                                )
                                updatedItem?.let {
                                    if (!FoodBasketManager.compareItems(basketItem, it)) {
                                        // Replaces the current row, but basketItem still points to
                                        // the old row for the checks below. The dialog is shown
                                        // once for each changed row.
                                        iterator.set(it)
                                        hasChanges = true
                                        context.showMessageDialog(
                                            R.string.one_or_more_items_are_changed,
                                            onOk = { }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // Free rows survive even when their food is unpublished. A removed row also takes the
            // first promo offer tied to its parameter.
            if (foundFood == null || (!foundFood.isPublished && !basketItem.isFreeItem)) {
                removePromoByItem(basketItem)
                iterator.remove()
                hasChanges = true
                continue
            }
            
            val modifierList =
                basketItem.chosenParameter.categoryModifiers.flattenModifiers()
            
            // Checks the picked modifiers against the server's parameter; a failing row is removed
            // along with its promo.
            if (FoodBasketManager.isModifiersCountInvalid(
                    foundFood.chosenParameter, modifierList
                )
            ) {
                removePromoByItem(basketItem)
                iterator.remove()
                hasChanges = true
            }
        }
        // validateBasket notifies again, and the debounce merges the two calls.
        if (hasChanges) notifyListeners()
        return hasChanges
    }

    /**
     * Counts units, not rows, and free rows are included.
     */
    fun getCount(): Int = items.sumOf { it.count }

}
