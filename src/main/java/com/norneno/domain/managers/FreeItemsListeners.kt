package com.norneno.domain.managers

import com.norneno.presentation.feature.menu.view.FoodItemView

/** The gift dialog's add button: the food [view] shows goes into the basket as the gift. */
internal class FreeItemsAddListener(private val view: FoodItemView, private val manager: SpecialOfferManager) : () -> Unit {
    override fun invoke() {
        // A view bound to no food adds nothing.
        view.food?.let(manager::addFreeItem)
    }
}

/** The gift dialog's cancel button: the gift is left out; the dialog closes. */
internal object FreeItemsCancelListener : () -> Unit {
    /**
     * Nothing to do: declining the gift is just not adding it.
     */
    override fun invoke() = Unit
}
