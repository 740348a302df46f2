package com.norneno.data.pref

/**
 * The colour the screens were built with, and the screens (by id) that rebuild when it changes.
 */
object ThemePref : Prefs() {

    private const val KEY_THEME = "KEY_1"

    /**
     * Keyed by screen id: adding the same id again replaces its listener. Calls follow insertion
     * order.
     */
    private val listeners = LinkedHashMap<Int, () -> Unit>()

    override fun sharedPrefName(): String = "theme_pref"

    fun addThemeListener(id: Int, listener: () -> Unit) {
        listeners[id] = listener
    }

    fun deleteThemeListener(id: Int) {
        listeners.remove(id)
    }

    /**
     * Records the theme's colour. A colour other than the one recorded tells every listener; after
     * [clearTheme] the next colour is only recorded, so a rebuilt screen is not rebuilt again.
     */
    fun setTheme(color: String?) {
        val old = getString(KEY_THEME, null)
        saveString(KEY_THEME, color)
        // Copies the listeners first, so a listener may add or delete listeners while it runs.
        if (old != null && old != color) listeners.values.toList().forEach { it() }
    }

    fun clearTheme() = clear()
}
