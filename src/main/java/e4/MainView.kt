package e4

import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.domain.Basket

/** The app's shell: the side menu or the bottom bar, and the selected entry. */
interface MainView {
    val currentType: MenuTypeItem?

    fun canDrag(start: Int): Boolean

    fun setBottomMenuCollapseListener(listener: (() -> Unit)?)

    fun setBasketCost(cost: Double)

    fun rebuildLeftMenu()

    fun setBasket(basket: Basket)

    fun setProfileTitle(name: String?)

    /**
     * Callers that leave out the flags get force off and clearContainer on.
     */
    fun selectMenuType(type: MenuTypeItem, force: Boolean = false, clearContainer: Boolean = true): Boolean

    fun clearSelection()

    fun setSelectedType(type: MenuTypeItem)
}
