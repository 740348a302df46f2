package extensions

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.IdRes
import androidx.core.graphics.ColorUtils
import p1.ContextUtils

/**
 * Looks the child view up on first use, so a property can delegate to it before the layout is
 * inflated.
 */
fun <T : View> View.bindView(@IdRes id: Int): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(id) }

/**
 * NONE takes no lock, so these views must be read only from the main thread.
 */
fun <T : View> Activity.bindView(@IdRes id: Int): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(id) }

/**
 * Shows the view, or removes it from the layout (GONE) when [visible] is false.
 */
fun View.setVisible(visible: Boolean = true) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.hide() = setVisible(false)

/**
 * Hides the view but keeps its space in the layout.
 */
fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.showKeyboard() {
    // When the service is not an InputMethodManager, nothing happens.
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    manager?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.hideKeyboard() {
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    manager?.hideSoftInputFromWindow(windowToken, 0)
}

/** The menu's columns of foods: two where the shop asks for them on a phone, else one. */
fun Context.menuColumnCount(): Int = if (ContextUtils.isTwoColumnLayout(this)) 2 else 1

/** The shop's gradient: its accent colour, darkening. */
fun Context.merchantGradientColors(): IntArray =
    ContextUtils.getAccentColor(this).let { intArrayOf(it, ColorUtils.blendARGB(it, Color.BLACK, 0.25f)) }
