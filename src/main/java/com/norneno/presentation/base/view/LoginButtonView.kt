/*
 * A login button made from an inflated layout with a background, an optional icon and a text
 * label. bind fills in the tint, icon and text from resource ids. Clicks on the background view
 * are passed to clickListener only while the button is enabled, and the button is dimmed
 * otherwise.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.base.BaseTextView
import app.display.DrawableTintUtils
import extensions.bindView
import p1.getDrawableCompat
import p1.getMainColor
import p1.asString as getResString
import extensions.setVisible

class LoginButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private val backgroundView: LinearLayout by bindView(R.id.login_button_background)
    private val iconView: ImageView by bindView(R.id.login_button_icon)
    private val textView: BaseTextView by bindView(R.id.login_button_text)

    /**
     * Read when a click happens, so it can be set or changed after bind.
     */
    var clickListener: (() -> Unit)? = null

    init {
        inflate(context, R.layout.custom_login_button, this)
    }

    private fun setClickableView(state: Boolean) {
        setAlpha(state)
        // A listener is installed in both states, so when disabled the background still takes the
        // tap but nothing is invoked.
        backgroundView.setOnClickListener { if (state) clickListener?.invoke() }
    }

    private fun setAlpha(state: Boolean) {
        // Disabled look is 40% opacity; setEnabled reaches it through setClickableView.
        alpha = when (state) {
            true -> 1.0f
            false -> 0.4f
        }
    }

    fun bind(@ColorRes backgroundColor: Int? = null, @DrawableRes icon: Int? = null, @StringRes text: Int) {
        if (backgroundColor != null) {
            // An explicit color resource replaces the background's tint list.
            backgroundView.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, backgroundColor))
        } else {
            // Without a color resource, the background drawable itself is tinted with the app's
            // main color using SRC mode.
            DrawableTintUtils.tint(backgroundView.background, context.getMainColor(), DrawableTintUtils.TintMode.SRC)
        }
        if (icon != null) {
            iconView.setImageDrawable(context.getDrawableCompat(icon))
            iconView.setVisible(true)
        } else {
            // A null icon hides the icon view so only the text is shown.
            iconView.setVisible(false)
        }
        textView.text = text.getResString()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Until this runs or setEnabled is called, the background has no click listener at all.
        setClickableView(true)
    }

    /**
     * Both the opacity and whether clicks on the background view reach clickListener follow the
     * enabled state.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        setClickableView(enabled)
    }
}
