package f1

import com.norneno.domain.App

/** Hands App the objects it keeps in plain fields, from its component. */
class Injector private constructor() {

    fun inject(app: App) {
        val component = app.getAppComponent()
        // Each object is fetched once from the component and kept in App's field.
        app.changeVersionManager = component.changeVersionManager()
        app.updateDataService = component.updateDataService()
    }

    companion object {
        private val instance = Injector()

        @JvmStatic
        fun get(): Injector = instance
    }
}
