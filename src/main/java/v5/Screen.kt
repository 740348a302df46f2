package v5

import androidx.fragment.app.Fragment

/** A screen the router can open: it makes the fragment shown in the activity's container. */
fun interface Screen {
    /**
     * Called each time the command is applied, so every opening gets a new fragment.
     */
    fun createFragment(): Fragment
}
