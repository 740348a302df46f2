/*
 * A floating action button whose background tint is set to the theme color once inflation
 * finishes, or to the static main_color resource in the layout preview. It dims to 40% opacity
 * while disabled.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.NorneNo.Spb1000Obedov.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import e1.ViewStyleables
import p1.getMainColor as themeColor

class PrimaryFloatingActionButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FloatingActionButton(context, attrs, defStyleAttr) {

    init {
        if (attrs != null) {
            val typedArray = context.theme.obtainStyledAttributes(attrs, ViewStyleables.buttonStyleable, 0, 0)
            typedArray.getResourceId(0, 0)
            typedArray.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        if (isInEditMode) {
            backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.main_color))
            return
        }
        // valueOf builds a single-color list, so every state, pressed included, gets the same
        // theme tint.
        backgroundTintList = ColorStateList.valueOf(context.themeColor())
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Same dimming as PrimaryButtonView: 1.0 when enabled, 0.4 when disabled, set on each
        // call.
        alpha = when (enabled) {
            true -> 1.0f
            false -> 0.4f
        }
    }
}
