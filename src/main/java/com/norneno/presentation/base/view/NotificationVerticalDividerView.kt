/*
 * A notification strip with a left slot holding either an icon or a minute countdown, and a text
 * on the right. Each show call builds a new view and replaces whatever the left slot held. Once
 * inflation finishes, the strip's background is recolored with the app's main color and given
 * rounded corners.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.base.BaseTextView
import java.util.Locale
import extensions.bindView
import p1.getMainColor
import y1.CountdownView

class NotificationVerticalDividerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val leftSideView: FrameLayout by bindView(R.id.left_side)
    private val rightSideView: BaseTextView by bindView(R.id.right_side)
    private val notificationBackground: LinearLayout by bindView(R.id.notification_background)
    /**
     * Public and replaceable; showDrawableIcon inflates its icon layout through it.
     */
    var inflater: LayoutInflater = LayoutInflater.from(context)

    init {
        inflate(context, R.layout.custom_notification_vertical_divider, this)
    }

    private fun setLeftSideContent(view: View) {
        // Clearing first keeps the slot to a single child.
        leftSideView.removeAllViews()
        leftSideView.addView(view)
    }

    fun showDrawableIcon(@DrawableRes drawableId: Int) {
        // Inflated without attaching so that setLeftSideContent does the single add, while
        // leftSideView still supplies the layout params.
        val view = inflater.inflate(R.layout.item_notification_drawable, leftSideView, false)
        view.findViewById<ImageView>(R.id.item_icon)
            ?.setImageDrawable(ContextCompat.getDrawable(context, drawableId))
        setLeftSideContent(view)
    }

    fun showMinutes(minutes: Int) {
        val view = CountdownView(context = context)
        view.setMinutes(minutes)
        setLeftSideContent(view)
    }

    fun setRightSideText(mainText: String?) {
        // A null text leaves the previous text in place; other text is upper-cased with US rules
        // so the result does not depend on the device locale.
        mainText?.let { rightSideView.text = it.uppercase(Locale.US) }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        ContextCompat.getDrawable(context, R.drawable.item_notification_background).apply {
            // The cast throws ClassCastException if the drawable resource is not a
            // GradientDrawable.
            this as GradientDrawable
            setColor(context.getMainColor())
            // GradientDrawable corner radii are in pixels, so this is 30 px at any screen density.
            cornerRadius = 30f
            notificationBackground.background = this
        }
    }
}
