package p1

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StyleRes
import androidx.core.widget.TextViewCompat
import com.NorneNo.Spb1000Obedov.R
import extensions.bindView
import extensions.hide
import extensions.setVisible

/**
 * The view helpers in the static form (view as the first argument).
 */
object ViewExtensions {

    fun <T : View> bindView(view: View, @IdRes id: Int): Lazy<T> = view.bindView(id)

    fun setVisible(view: View, visible: Boolean = true) = view.setVisible(visible)

    fun hide(view: View) = view.hide()

    /**
     * Visible, or else INVISIBLE (keeps its space) when [invisibleInsteadOfGone], GONE otherwise.
     */
    fun setVisibleOrInvisible(view: View, visible: Boolean, invisibleInsteadOfGone: Boolean) {
        // visible wins over invisibleInsteadOfGone.
        view.visibility = when {
            visible -> View.VISIBLE
            invisibleInsteadOfGone -> View.INVISIBLE
            else -> View.GONE
        }
    }

    fun setTextStyle(view: TextView, @StyleRes style: Int) = view.setTextStyle(style)

    fun performClickFeedback(view: View) = view.playClickFeedback()

    /**
     * Pads the view left and right by [padding]; unless the view only shows a selected state, a
     * press also draws a ripple with [radius] corners.
     */
    fun applySelectableStyle(view: View, radius: Float, padding: Int, onlyForSelectState: Boolean) {
        // Relative padding, so start and end swap sides in RTL. Top and bottom are kept.
        view.setPaddingRelative(padding, view.paddingTop, padding, view.paddingBottom)
        // Made clickable in both modes.
        view.isClickable = true
        if (onlyForSelectState) return
        // The mask is never drawn. Only its shape, with the corner radius, bounds the ripple.
        val mask = GradientDrawable().apply {
            cornerRadius = radius
            setColor(Color.WHITE)
        }
        // The foreground draws the ripple over the view's content.
        view.foreground = RippleDrawable(ColorStateList.valueOf(RIPPLE_COLOR), null, mask)
    }

    /**
     * Black at alpha 0x33, about 20% opaque.
     */
    private const val RIPPLE_COLOR = 0x33000000
}

fun View.playClickFeedback() {
    // VIRTUAL_KEY gives the short vibration of a key press.
    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
}

/**
 * Every descendant of the group, depth first, in layout order.
 */
val ViewGroup.childViews: List<View>
    get() = (0 until childCount).flatMap { index ->
        val child = getChildAt(index)
        // Recursive, so a child group's descendants follow it before its next sibling.
        listOf(child) + ((child as? ViewGroup)?.childViews ?: emptyList())
    }

fun View.isInFocus(): Boolean = isFocused

/**
 * Applies a text appearance style; 0 leaves the view as it is.
 */
fun TextView.setTextStyle(@StyleRes style: Int) {
    if (style != 0) TextViewCompat.setTextAppearance(this, style)
}

/**
 * Calls [listener] with the new text after every change (and at once when [applyAndNotify]). The
 * watcher is remembered, so [clearTextWatchers] can remove it.
 */
fun TextView.setTextWatcher(applyAndNotify: Boolean = false, listener: (String) -> Unit) {
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        // A null Editable is reported as an empty string.
        override fun afterTextChanged(s: Editable?) = listener(s?.toString().orEmpty())
    }
    addTextChangedListener(watcher)
    // Also kept in the view's tag, because TextView cannot list its own watchers.
    textWatchers().add(watcher)
    // Called once after adding, with the current text.
    if (applyAndNotify) listener(text.toString())
}

fun TextView.clearTextWatchers() {
    val watchers = textWatchers()
    // Removes only the watchers added through setTextWatcher.
    watchers.forEach(::removeTextChangedListener)
    watchers.clear()
}

/**
 * The list lives in the view's tag under text_watchers and is made on first use.
 */
@Suppress("UNCHECKED_CAST")
private fun TextView.textWatchers(): MutableList<TextWatcher> =
    getTag(R.id.text_watchers) as? MutableList<TextWatcher>
        ?: mutableListOf<TextWatcher>().also { setTag(R.id.text_watchers, it) }

fun TextView.setMaxLength(max: Int) {
    // Replaces every other input filter on the view.
    filters = arrayOf(InputFilter.LengthFilter(max))
}

fun EditText.setTextAndSelection(text: String) {
    setText(text)
    // Puts the cursor at the end of the new text.
    setSelection(this.text.length)
}

fun View.setFocusChangeListener(listener: (View, Boolean) -> Unit) {
    setOnFocusChangeListener(listener)
}

fun CompoundButton.toggleSwitch() = toggle()

/**
 * Jumps the button's drawables to its current state, without the state animation.
 */
fun CompoundButton.refresh() = jumpDrawablesToCurrentState()

/**
 * Fades the view out and leaves it INVISIBLE at full alpha, so showing it again needs no fade.
 */
fun View.fadeOut(interpolator: Interpolator = AccelerateInterpolator(), duration: Long = FADE_DURATION) {
    animate().alpha(0f).setInterpolator(interpolator).setDuration(duration).withEndAction {
        visibility = View.INVISIBLE
        alpha = 1f
    }
}

fun View.fadeIn(interpolator: Interpolator = DecelerateInterpolator(), duration: Long = FADE_DURATION) {
    // Starts from transparent even when already visible, so the fade always runs from 0.
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setInterpolator(interpolator).setDuration(duration)
}

/**
 * In milliseconds.
 */
private const val FADE_DURATION = 300L

/**
 * Height the text needs at the view's current width, with no limit on lines.
 */
fun TextView.measureTextHeight(): Int {
    // The height is unconstrained, so the result is the full height of the text.
    measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    return measuredHeight
}

fun View.setViewHeight(height: Int) {
    // With no layout params yet, nothing changes.
    val params = layoutParams ?: return
    params.height = height
    // Assigned back so that the view requests a new layout.
    layoutParams = params
}
