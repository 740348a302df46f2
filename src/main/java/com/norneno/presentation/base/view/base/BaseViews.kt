/*
 * Thin open subclasses of the AppCompat text, image, edit text and switch widgets. Each passes its
 * arguments straight through, with the default style attribute the matching widget uses. Only
 * BaseImageView adds a method.
 */
package com.norneno.presentation.base.view.base

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat

/**
 * The app's plain widgets: the AppCompat ones under the names the layouts and views use.
 */
open class BaseTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr)

/**
 * Its default style is 0, so no theme style attribute applies unless one is passed.
 */
open class BaseImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Paints the image in [color], keeping its shape (alpha).
     */
    fun setImageColor(@ColorInt color: Int) = setColorFilter(color, PorterDuff.Mode.SRC_IN)
}

/**
 * Passing editTextStyle by default gives the field the theme's edit text style, as a plain
 * EditText gets.
 */
open class BaseEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr)

/**
 * Defaults to AppCompat's switchStyle attribute, so the theme's switch style applies.
 */
open class BaseSwitchCompat @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.switchStyle
) : SwitchCompat(context, attrs, defStyleAttr)
