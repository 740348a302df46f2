/*
 * A row inflated from a layout, holding a title text and a button-like text view. Callers fill
 * both texts from string resource ids or plain strings, show or hide the button, and attach its
 * click listener. Every setter turns a null string into empty text.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.base.BaseTextView
import p1.ResourceStrings.getString
import extensions.bindView as lazyView

class ShadowNotifyButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        LinearLayout(context, attrs, defStyleAttr) {

    private val shadowTitle by lazyView<BaseTextView>(R.id.shadow_title)
    private val shadowButton by lazyView<TextView>(R.id.shadow_button)

    init {
        View.inflate(context, R.layout.custom_shadow_notifify_with_button, this)
    }

    fun setTitleAndButton(textIdTitle: Int, textIdButton: Int) {
        // Resource ids are resolved through ResourceStrings and then handed to the string
        // overload, so both paths share the null handling.
        setTitleAndButtonText(getString(textIdTitle), getString(textIdButton))
    }

    fun setTitleAndButtonText(textTitle: String?, textButton: String?) {
        shadowTitle.text = textTitle ?: ""
        shadowButton.text = textButton ?: ""
    }

    fun setButtonVisibility(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden button takes no space in the row.
        shadowButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setOnButtonClickListener(listener: View.OnClickListener) {
        shadowButton.setOnClickListener(listener)
    }

    fun setTitle(str: String?) {
        shadowTitle.text = str ?: ""
    }

    fun setTitle(textIdTitle: Int) = setTitle(getString(textIdTitle))
}
