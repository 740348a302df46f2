package v5

/** The app's navigation: one [router] for all screens and the holder its navigator is set into. */
class Cicerone<T : Router> private constructor(val router: T, private val navigatorHolder: NavigatorHolder) {

    fun getNavigatorHolder(): NavigatorHolder = navigatorHolder

    companion object {
        @JvmStatic
        fun create(): Cicerone<Router> {
            val holder = NavigatorHolder()
            // The router and the navigator setter share one holder, so router commands reach
            // whichever navigator is set.
            return Cicerone(Router(holder), holder)
        }
    }
}
