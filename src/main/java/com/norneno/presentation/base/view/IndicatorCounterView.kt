/*
 * Draws a round counter badge: a background circle, a smaller circle in the app's main color on
 * top of it, and the current count as text centred over both. The sizes, text size, font and
 * starting count come from styled attributes in applyAttributes during construction, which is also
 * where the three paints are created before onDraw uses them. The count can be changed afterwards
 * with or without asking for a redraw.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.NorneNo.Spb1000Obedov.R
import e1.AppStyleable
import p1.getAttrColor
import p1.getMainColor

class IndicatorCounterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Reused by every onDraw call to measure the count text.
     */
    private val textBounds: Rect = Rect()

    private var fillPaint: Paint? = null

    private var backgroundPaint: Paint? = null

    private var textPaint: Paint? = null

    private var count: Int = 0

    private var innerSize: Int = 0

    private var outerSize: Int = 0

    private var textSize: Int = 0

    /**
     * Both colors are resolved from the theme once, when the view is constructed.
     */
    private val textColor: Int = context.getAttrColor(R.attr.colorButtonText)

    private val backgroundColor: Int = context.getAttrColor(R.attr.colorParameterBackgroundItem)

    init {
        applyAttributes(attrs, defStyleAttr, defStyleRes)
    }

    private fun applyAttributes(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        // With no attributes the method returns early, so sizes and count stay 0 and no paints are
        // created.
        if (attrs == null) return

        // The numeric indices below are positions within the AppStyleable.indicatorCounterView
        // array, not attribute ids.
        val arr = context.obtainStyledAttributes(attrs, AppStyleable.indicatorCounterView, defStyleAttr, defStyleRes)
        val countFromAttrs =     arr.getString(5)
        val innerSizeFromAttrs = arr.getDimensionPixelSize(4, 0)
        val outerSizeFromAttrs = arr.getDimensionPixelSize(2, 0)
        val textSizeFromAttrs =  arr.getDimensionPixelSize(7, 0)

        arr.getResourceId(8, 0)
        arr.getColor(6, 0)
        arr.getColor(3, 0)
        arr.getColor(1, 0)
        // A missing font gives id 0, which keeps the default typeface.
        val textFont =           arr.getResourceId(0, 0)

        textSize = textSizeFromAttrs
        innerSize = innerSizeFromAttrs
        outerSize = outerSizeFromAttrs
        // An existing paint is reused rather than replaced if one was already set.
        fillPaint = (fillPaint ?: Paint()).apply { color = context.getMainColor() }
        backgroundPaint = (backgroundPaint ?: Paint()).apply { color = backgroundColor }
        textPaint = (textPaint ?: Paint()).apply { color = textColor }
        textPaint?.textSize = textSizeFromAttrs.toFloat()
        textPaint?.typeface = if (textFont != 0) ResourcesCompat.getFont(context, textFont) else null
        // The count attribute is read as a string; a value that is not an integer makes toInt
        // throw NumberFormatException, and a missing one gives 0.
        count = countFromAttrs?.toInt() ?: 0

        // The typed array must be recycled after the last read from it.
        arr.recycle()
    }

    fun getCount(): Int {
        return count
    }

    fun getTextColor(): Int {
        return textColor
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        val centerX = viewWidth / 2f
        val centerY = viewHeight / 2f
        // Integer division happens before the conversion, so an inner size of 25 px gives a radius
        // of 12, not 12.5.
        val radius = (innerSize / 2).toFloat()
        val outerRadius = (outerSize / 2).toFloat()

        // The background circle is drawn first so the filled circle is painted over it.
        canvas.drawCircle(centerX, centerY, outerRadius, backgroundPaint!!)

        canvas.drawCircle(centerX, centerY, radius, fillPaint!!)

        val text = count.toString()
        textPaint!!.getTextBounds(text, 0, text.length, textBounds)
        // Subtracting the bounds' centre centres the glyphs rather than the origin: with centerX
        // 20 and bounds from 1 to 11, exactCenterX is 6 and drawing starts at x 14.
        val horizontalTextOffset = centerX - textBounds.exactCenterX()
        // Bounds are measured from the baseline, so with top -10 and bottom 0 the centre is -5
        // and, for centerY 20, the baseline lands at 25.
        val verticalTextOffset = centerY - textBounds.exactCenterY()
        canvas.drawText(text, horizontalTextOffset, verticalTextOffset, textPaint!!)
    }

    fun setCount(count: Int) {
        this.count = count
        invalidate()
    }

    /**
     * The new value only appears the next time the view is drawn for some other reason.
     */
    fun setCountWithoutRedraw(value: Int) {
        count = value
    }
}
