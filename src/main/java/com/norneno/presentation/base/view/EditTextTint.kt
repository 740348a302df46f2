/*
 * The builder keeps only the colour, and nothing on the field changes until applyTint runs on the
 * built tint.
 */
package com.norneno.presentation.base.view

import android.content.res.ColorStateList
import android.os.Build
import android.widget.EditText
import androidx.annotation.ColorInt

/**
 * Colours an edit field's text, underline and cursor.
 */
class EditTextTint private constructor(private val editText: EditText, @ColorInt private val color: Int) {

    fun applyTint() {
        editText.setTextColor(color)
        editText.backgroundTintList = ColorStateList.valueOf(color)
        // textCursorDrawable exists from Android 10 (Q) on, so earlier versions keep their own
        // cursor colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) editText.textCursorDrawable?.setTint(color)
    }

    class Builder(private val editText: EditText) {
        /**
         * Stays 0, a transparent colour, unless setTint is called before build.
         */
        @ColorInt
        private var color = 0

        fun setTint(@ColorInt color: Int): Builder = apply { this.color = color }

        fun build() = EditTextTint(editText, color)
    }
}
