package com.norneno.data.dto.leftmenu

import androidx.annotation.DrawableRes

/** The basket's side-menu entry, which shows the basket's [cost]. */
class LeftMenuBasketItem(title: String, @DrawableRes icon: Int) : MenuItem(MenuTypeItem.BASKET, title, icon) {
    /**
     * Mutable, so the same entry can show the basket's current cost.
     */
    var cost: Double? = null
}
