/*
 * Shows a tappable button that switches between a done label and a spinner, and it implements
 * ProgressView so callers can toggle its busy state. The init block inflates custom_progress into
 * this FrameLayout, tints the spinner and sets a rounded selectable background. It then hides the
 * progress. showProgress sets the inProgress flag and hideProgress clears it, and the root click
 * reaches doneClicked only while the flag is clear.
 */
package com.norneno.presentation.feature.basket.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.base.BaseTextView
import p1.getAttrColor as attrColor
import p1.getBackgroundColor as backgroundColor
import extensions.bindView
import p1.dpToPx as dip
import p1.ResourceStrings.getDimension
import extensions.hide as gone
import extensions.invisible
import extensions.setVisible as visible
import app.display.BackgroundDrawableFactory
import app.display.DrawableTintUtils
import progress.ProgressView

class PromoApplyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle), ProgressView {

    private var inProgress = false
    private val progressBarView by bindView<ProgressBar>(R.id.progressBar)
    private val progressBackgroundView by bindView<FrameLayout>(R.id.progressBackground)
    private val progressDoneView by bindView<BaseTextView>(R.id.progressDone)

    /**
     * Invoked on a root click, but only while no progress is shown.
     */
    var doneClicked: (() -> Unit)? = null

    init {
        // Inflated with this view as the parent, so the progress bar, background and done label
        // become its children.
        inflate(context, R.layout.custom_progress, this)
        setOnClickListener(::onRootClicked)

        DrawableTintUtils.tint(
            progressBarView.indeterminateDrawable,
            context.attrColor(R.attr.colorButtonText),
            DrawableTintUtils.TintMode.SRC_IN
        )
        // In the layout editor preview a fixed 12 dp radius is used instead of the main_radius
        // dimension.
        val corners = if (isInEditMode) {
            context.dip(12)
        } else {
            getDimension(R.dimen.main_radius)
        }
        progressBackgroundView.background = BackgroundDrawableFactory.createSelectableBackground(
            context, corners.toFloat(),
            context.backgroundColor(),
            context.attrColor(R.attr.colorBackgroundSelected)
        )
        // Leaves the view idle, with the done label visible, the spinner gone and clicks passed
        // on.
        hideProgress()
    }

    override fun showProgress() {
        inProgress = true
        progressDoneView.invisible()
        progressBarView.visible()
    }

    override fun hideProgress() {
        inProgress = false
        progressDoneView.visible()
        progressBarView.gone()
    }

    private fun onRootClicked(view: View) {
        // Clicks are ignored while the progress is shown
        if (inProgress) return
        doneClicked?.invoke()
    }
}
