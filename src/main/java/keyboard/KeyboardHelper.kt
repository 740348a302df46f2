package keyboard

import com.norneno.presentation.feature.main.activity.MainActivity
import extensions.hideKeyboard
import extensions.showKeyboard

/** The soft keyboard of the app's window (the current MainActivity). */
object KeyboardHelper {

    /** Opens the keyboard for the view that has the focus. */
    fun show() {
        MainActivity.getCurrent()?.currentFocus?.showKeyboard()
    }

    /**
     * Closes the keyboard through the window's decor view, so it works whichever view has the
     * focus.
     */
    fun hide() {
        MainActivity.getCurrent()?.window?.decorView?.hideKeyboard()
    }
}
