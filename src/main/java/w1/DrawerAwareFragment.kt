package w1

/** A screen that follows the side menu. */
interface DrawerAwareFragment {
    fun onDrawerSlide()

    fun refreshDrawer()
}
