/*
 * A date separator for the chat. The constructor inflates its layout into this FrameLayout, and
 * setDate sets the text and reapplies the theme-derived background tint and text color on every
 * call.
 */
package com.norneno.presentation.feature.chat.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.base.BaseTextView
import com.google.android.material.color.MaterialColors
import app.display.ThemeColors
import extensions.bindView as view

class DateChatView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Read through a delegate keyed by the id, so it is only usable after init has inflated the
     * layout.
     */
    private val chatDate by view<BaseTextView>(R.id.chat_date_text)

    init {
        inflate(context, R.layout.custom_chat_date, this)
    }

    fun setDate(date: String) = with(chatDate) {
        text = date
        background.setTint(ThemeColors.levelThree(this@DateChatView.context))
        // Falls back to black when the theme does not resolve colorMainText.
        setTextColor(MaterialColors.getColor(this@DateChatView.context, R.attr.colorMainText, Color.BLACK))
    }
}
