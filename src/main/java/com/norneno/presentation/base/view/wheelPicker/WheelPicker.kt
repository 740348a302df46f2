package com.norneno.presentation.base.view.wheelPicker

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/**
 * A scrolling wheel over a list of values, shown by their text.
 */
class WheelPicker @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : NumberPicker(context, attrs) {

    interface OnItemSelectedListener {
        fun onItemSelected(picker: WheelPicker, data: Any, position: Int)
    }

    init {
        // The inner text field cannot take focus, so values are scrolled, never typed.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    }

    var data: List<*> = emptyList<Any>()
        set(value) {
            field = value
            // The old labels go first, so that a shorter list never meets a longer label array.
            displayedValues = null
            // The old labels are already cleared, so a smaller range cannot leave more labels than
            // values.
            minValue = 0
            // An empty list still gets the range 0 to 0; 3 items give 0 to 2.
            maxValue = maxOf(value.size - 1, 0)
            // Labels are set last: NumberPicker needs at least as many labels as values in the
            // range. An empty list shows no labels.
            displayedValues = value.map { it.toString() }.toTypedArray().takeIf { it.isNotEmpty() }
        }

    val currentItemPosition: Int
        get() = value

    fun setCurrentItem(position: Int, animated: Boolean) {
        // [animated] is ignored; the wheel jumps to the value.
        value = position
    }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener) {
        // The new value is an index into data; a null item sends nothing.
        setOnValueChangedListener { _, _, position -> data[position]?.let { listener.onItemSelected(this, it, position) } }
    }
}
