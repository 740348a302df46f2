package com.norneno.data.dto.leftmenu

import androidx.annotation.DrawableRes

/** An entry of the side menu; [icon] 0 has none. */
open class MenuItem(val type: MenuTypeItem, var title: String, @DrawableRes val icon: Int) {
    /**
     * Starts false; mutable like title, so an entry can change after it is built.
     */
    var isBold: Boolean = false
}
