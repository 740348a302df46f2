/*
 * A button that takes its label from the first buttonStyleable attribute and colors its background
 * with the theme color once inflation finishes. At runtime the label text is resolved through
 * ResourceStrings, while the layout preview uses the plain context string. Disabled buttons are
 * drawn at reduced opacity.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.NorneNo.Spb1000Obedov.R
import e1.ViewStyleables
import app.display.DrawableTintUtils
import p1.ResourceStrings
import p1.getMainColor as themeColor

class PrimaryButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatButton(context, attrs, defStyleAttr) {

    init {
        if (attrs != null) {
            val typedArray = context.theme.obtainStyledAttributes(attrs, ViewStyleables.buttonStyleable, 0, 0)
            // Index 0 is the label attribute; 0 means it is absent, and the text set in XML stays.
            val textId = typedArray.getResourceId(0, 0)
            if (textId != 0) {
                text = if (!isInEditMode) {
                    ResourceStrings.getString(textId)
                } else {
                    context.getString(textId)
                }
            }
            // The TypedArray is recycled once the single value is read.
            typedArray.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The preview uses the static main_color resource in place of the theme lookup.
        if (isInEditMode) {
            val mainColor = ContextCompat.getColor(context, R.color.main_color)
            DrawableTintUtils.tint(background, mainColor, DrawableTintUtils.TintMode.SRC)
            return
        }
        DrawableTintUtils.tint(background, context.themeColor(), DrawableTintUtils.TintMode.SRC)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Disabled draws at 40% opacity and re-enabling restores full opacity; the alpha changes
        // on every call.
        alpha = when (enabled) {
            true -> 1.0f
            false -> 0.4f
        }
    }
}
