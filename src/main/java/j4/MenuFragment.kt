package j4

import androidx.fragment.app.Fragment
import w1.DrawerAwareFragment

/** The menu screen. */
class MenuFragment : Fragment(), DrawerAwareFragment {

    fun refreshMenu() = Unit

    fun reloadMenu(force: Boolean) = Unit

    fun onBottomMenuCollapsed() = Unit

    override fun onDrawerSlide() = Unit

    override fun refreshDrawer() = Unit
}
