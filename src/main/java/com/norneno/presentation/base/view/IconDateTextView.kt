/*
 * A row with an icon and a date or text label, whose icon container and label sit in a
 * RelativeLayout. Construction reads the styled attributes once: icon, tint, spacing, which side
 * the icon goes on, and the label's appearance, ellipsizing and line limit. onFinishInflate then
 * adjusts the RelativeLayout rules so the icon comes before or after the label. The public setters
 * only change content or style after that, and every text appearance goes to both the label and
 * the mask view.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.core.view.OneShotPreDrawListener
import com.NorneNo.Spb1000Obedov.R
import e1.ViewStyleables
import p1.setTextStyle as applyTextAppearance
import p1.asString
import extensions.bindView
import p1.getColorCompat as getColorByRes
import p1.getDimenPx
import extensions.hide
import extensions.setVisible
import java.util.Date

class IconDateTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val iconContainer by bindView<View>(R.id.custom_icon_child_container)
    private val iconView by bindView<IconImageView>(R.id.custom_icon_date_icon)
    private val dateView by bindView<DateTextView>(R.id.custom_icon_date_text)
    private val maskView by bindView<DateTextView>(R.id.custom_icon_date_mask)

    /**
     * Holds the position whose rules are in place. It starts at 0, so for iconPosition 0
     * applyIconLayout leaves the inflated rules untouched.
     */
    private var appliedPosition = 0
    private var iconMargin = 0
    private var iconPosition = 0 // 0 - icon at start, 1 - icon after text

    init {
        View.inflate(context, R.layout.custom_icon_date_text_view, this)
        // Without attrs, as when the view is built in code, nothing is read and the inflated
        // defaults stay.
        attrs?.let {
            // The numbers below are positions in the ViewStyleables.iconDateTextView array.
            // recycle sits in finally so the TypedArray is released even if a read throws.
            context.theme.obtainStyledAttributes(it, ViewStyleables.iconDateTextView, 0, 0).apply {
                try {
                    val iconRes: Int = getResourceId(4, 0)
                    // With no tint resource the tint falls back to black, and under MULTIPLY that
                    // turns every opaque pixel of the icon black.
                    val iconTint = getResourceId(0, 0).let { id ->
                        if (id == 0) Color.BLACK
                        else context.getColorByRes(id)
                    }
                    iconView.setImageResource(iconRes)
                    iconView.setColorFilter(iconTint, PorterDuff.Mode.MULTIPLY)

                    // -1 marks a missing spacing attribute, in which case the spacing_big_half
                    // dimension is used.
                    val iconSpace = getDimensionPixelOffset(2, -1)
                    iconMargin = if (iconSpace == -1) {
                        context.getDimenPx(R.dimen.spacing_big_half)
                    } else {
                        iconSpace
                    }

                    // applyIconLayout lays out any value other than 0 as icon-after-text.
                    iconPosition = getInt(1, 0)

                    // With no icon resource the icon is hidden until setIconResource or setIcon
                    // shows it again.
                    if (iconRes == 0) {
                        iconView.hide()
                    }

                    val textAppearance = getResourceId(7, 0)
                    val ellipsizeAttr = getInt(5, -1)
                    // Value 1 gives START, 2 gives MIDDLE, and any other value, such as 0 or 3,
                    // gives END. The result is applied only when the attribute was present.
                    val ellipsize =
                        when (ellipsizeAttr) {
                            1 -> TextUtils.TruncateAt.START
                            2 -> TextUtils.TruncateAt.MIDDLE
                            else -> TextUtils.TruncateAt.END
                        }

                    val maxLines = getInt(6, -1)
                    // Only the text appearance goes to both views; the ellipsize and maxLines
                    // below affect dateView alone.
                    dateView.applyTextAppearance(textAppearance)
                    maskView.applyTextAppearance(textAppearance)

                    if (ellipsizeAttr != -1) {
                        dateView.ellipsize = ellipsize
                    }
                    if (maxLines != -1) {
                        dateView.setMaxLines(maxLines)
                    }
                } finally {
                    recycle()
                }
            }
        }
    }

    private fun applyIconLayout() {
        if (appliedPosition == iconPosition) return
        if (iconPosition == 0) {
            (iconContainer.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                addRule(RelativeLayout.ALIGN_PARENT_START)
                removeRule(RelativeLayout.END_OF)
            }
            (dateView.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                addRule(RelativeLayout.END_OF, iconContainer.id)
                removeRule(RelativeLayout.ALIGN_PARENT_START)
                // Here the spacing is the label's start margin, placed between icon and label. In
                // the else branch it becomes the label's end margin.
                marginStart = iconMargin
                marginEnd = 0
            }
        } else {
            (iconContainer.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                // For example, iconPosition 1 gives text, then the margin, then the icon, with the
                // text pinned to the parent's start.
                addRule(RelativeLayout.END_OF, dateView.id)
                removeRule(RelativeLayout.ALIGN_PARENT_START)
            }
            (dateView.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                addRule(RelativeLayout.ALIGN_PARENT_START)
                removeRule(RelativeLayout.END_OF)
                marginStart = 0
                marginEnd = iconMargin
            }
        }
        appliedPosition = iconPosition
    }

    /**
     * The callback runs once, right before the next draw, when layout has produced dateView's line
     * count, and then removes itself.
     */
    fun addPreDrawListener(listener: (lineCount: Int) -> Unit) {
        dateView.apply {
            OneShotPreDrawListener.add(this) { listener(lineCount) }
        }
    }

    /**
     * clearColorFilter drops the tint set at construction, so the new drawable shows its own
     * colours. The icon is made visible even if init hid it.
     */
    fun setIconResource(@DrawableRes iconRes: Int, clearColorFilter: Boolean) {
        if (clearColorFilter) {
            iconView.clearColorFilter()
        }
        iconView.setImageResource(iconRes)
        iconView.setVisible()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The framework calls this only for instances inflated from XML, so the position rules are
        // applied only then.
        applyIconLayout()
    }

    fun setDate(date: Date?) {
        // A null date leaves the current content unchanged, and setText(String?) treats null the
        // same way.
        if (date == null) return
        dateView.date = date
    }

    fun setIcon(@DrawableRes iconRes: Int) =
        setIconResource(iconRes, false)

    fun setText(@StringRes textId: Int) {
        dateView.text = textId.asString()
    }

    fun setTextColor(@ColorInt colorInt: Int) {
        dateView.setTextColor(colorInt)
    }

    fun setTextStyle(@StyleRes textStyleRes: Int) {
        dateView.applyTextAppearance(textStyleRes)
        maskView.applyTextAppearance(textStyleRes)
    }

    fun setText(text: String?) {
        if (text == null) return
        dateView.text = text
    }
}
