package z3

import com.norneno.data.dto.leftmenu.MenuTypeItem

/** Opens the app's screens by their menu entry. */
interface MainNavigation {
    /**
     * The tests open the basket and the menu by passing only the entry.
     */
    fun showMenuType(typeItem: MenuTypeItem, force: Boolean = false, clearContainer: Boolean = true)
}
