package z3

/** Refreshes the open screens after their data changed. */
interface ScreenHost {
    fun refreshOrderFragment()

    /**
     * Refreshes every open screen, while refreshOrderFragment refreshes only the order screen.
     */
    fun refreshFragments()
}
