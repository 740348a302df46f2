/*
 * Builds its menu from SettingsPref each time a non-null listener is set. Each menu item id is a
 * BottomMenuItem ordinal, so a tap maps back through BottomMenuItem.values(). The basket badge
 * reads the count from the Basket passed to setBasket. selectType remembers the current screen so
 * that a rebuild can check its entry again.
 */
package com.norneno.presentation.feature.main.view.navBar

import android.content.Context
import android.util.AttributeSet
import android.view.Menu
import com.NorneNo.Spb1000Obedov.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.Basket
import f4.BottomMenuItem
import p1.ActivityFieldHelper
import p1.ResourceStrings

/**
 * The shell's bottom bar: menu, sales (or the order history when offers are in the menu), basket with
 * its count, profile and "more". The entries follow the settings each time a listener is set.
 */
class BottomNavigationBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BottomNavigationView(context, attrs) {

    private var basket: Basket? = null
    private var listener: ((BottomMenuItem) -> Unit)? = null
    /**
     * Kept so that buildItems can check the same entry again after menu.clear().
     */
    private var selected: MenuTypeItem? = null

    init {
        // Returning true lets the tapped item show as checked. Reselecting an item also calls the
        // listener, so tapping the current tab is forwarded as well.
        setOnItemSelectedListener { listener?.invoke(BottomMenuItem.values()[it.itemId]); true }
        setOnItemReselectedListener { listener?.invoke(BottomMenuItem.values()[it.itemId]) }
    }

    fun setListener(listener: ((BottomMenuItem) -> Unit)?) {
        this.listener = listener
        // A null listener leaves the current items and only stops forwarding taps.
        if (listener != null) buildItems()
    }

    fun setBasket(basket: Basket) {
        this.basket = basket
        refreshBasket()
    }

    fun refreshBasket() {
        // Before buildItems adds the basket entry there is no badge to update, so calling
        // setBasket first only stores the basket, and buildItems refreshes the badge later.
        if (menu.findItem(BottomMenuItem.BASKET.ordinal) == null) return
        // No basket counts as 0, which hides the badge. A basket with 3 items shows "3".
        val count = basket?.getCount() ?: 0
        getOrCreateBadge(BottomMenuItem.BASKET.ordinal).apply {
            number = count
            isVisible = count > 0
        }
    }

    fun selectType(type: MenuTypeItem) {
        // Stored even for types without a bar entry, which then return below and leave the checked
        // item unchanged.
        selected = type
        val item = when (type) {
            MenuTypeItem.MENU -> BottomMenuItem.MENU
            MenuTypeItem.SALE -> BottomMenuItem.SALES
            MenuTypeItem.ORDER_HISTORY -> BottomMenuItem.HISTORY
            MenuTypeItem.BASKET -> BottomMenuItem.BASKET
            MenuTypeItem.PROFILE -> BottomMenuItem.PROFILE
            MenuTypeItem.ADDITIONAL -> BottomMenuItem.ADDITIONAL
            else -> return
        }
        // The lookup can miss because only one of SALES and HISTORY exists at a time, and then
        // nothing is checked.
        menu.findItem(item.ordinal)?.isChecked = true
    }

    /** Shows the bar in full again, should a scrolling screen have slid it away. */
    fun collapse() {
        translationY = 0f
    }

    private fun buildItems() {
        val bold = SettingsPref.isBottomMenuBold()
        val field = SettingsPref.getActivityField()
        menu.clear()
        labelVisibilityMode = if (SettingsPref.isBottomMenuShowTitles()) LABEL_VISIBILITY_LABELED else LABEL_VISIBILITY_UNLABELED
        add(BottomMenuItem.MENU, ActivityFieldHelper.getActivityFieldNameRes(field), ActivityFieldHelper.getActivityFieldIconRes(field, bold))
        // Offers in the menu put the order history in the second slot instead of sales.
        if (SettingsPref.isOffersInMenu()) {
            add(BottomMenuItem.HISTORY, R.string.title_order_history, if (bold) R.drawable.side_history_bold else R.drawable.side_history)
        } else {
            add(BottomMenuItem.SALES, R.string.title_sales, if (bold) R.drawable.side_sale_bold else R.drawable.side_sale)
        }
        add(BottomMenuItem.BASKET, R.string.title_basket, if (bold) R.drawable.side_cart_bold else R.drawable.side_cart)
        add(BottomMenuItem.PROFILE, R.string.side_profile, if (bold) R.drawable.side_profile_bold else R.drawable.side_profile)
        add(BottomMenuItem.ADDITIONAL, R.string.bottom_menu_more, R.drawable.ic_more)
        refreshBasket()
        selected?.let(::selectType)
    }

    private fun add(item: BottomMenuItem, title: Int, icon: Int) {
        // The order argument is the current size, so entries appear in the order they are added.
        menu.add(Menu.NONE, item.ordinal, menu.size(), ResourceStrings.getString(title)).setIcon(icon)
    }
}
