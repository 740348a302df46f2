/*
 * Acts as a callback that adds two buttons to a DialogBuilder: an add button tagged with
 * selectButtonTag, whose listener gets the food view and the offer manager, followed by a cancel
 * button.
 */
package com.norneno.domain.managers

import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.feature.menu.view.FoodItemView
import p1.ResourceStrings
import v1.DialogBuilder
import v1.addButton

internal class SpecialOfferManagerFreeItemsDialog(
    private val selectButtonTag: String,
    private val view: FoodItemView,
    private val manager: SpecialOfferManager
) : Function1<DialogBuilder, Unit> {

    override fun invoke(dialogBuilder: DialogBuilder) {
        dialogBuilder.addButton(
            ResourceStrings.getString(R.string.menu_add),
            selectButtonTag,
            listener = FreeItemsAddListener(view, manager)
        )
        // The cancel listener is a single shared object that does not depend on the view or the
        // manager.
        dialogBuilder.addButton(
            ResourceStrings.getString(R.string.general_cancel),
            listener = FreeItemsCancelListener
        )
    }
}
