/*
 * Implements the shared progress interface by showing or hiding the whole layer, spinner and all.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import extensions.hide
import extensions.setVisible

/**
 * A centred spinner over the screen's content, hidden until [showProgress].
 */
class ProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), progress.ProgressView {

    init {
        addView(ProgressBar(context), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // While it is visible, the clickable layer takes the taps, so the content under it can't
        // be touched during loading.
        isClickable = true
        hide()
    }

    override fun showProgress() = setVisible(true)

    override fun hideProgress() = hide()
}
