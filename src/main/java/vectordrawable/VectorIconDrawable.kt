/*
 * The vector XML resource is read in init. The vector tag sets the viewport, 24×24 when absent,
 * and each path tag becomes a VectorPath with its data, colours and stroke width. Drawing scales
 * the viewport onto the bounds and paints the paths in document order through one shared Paint, so
 * setAlpha and setColorFilter reach every path. A colour set on a path from findPath invalidates
 * the whole drawable, so it redraws.
 */
package vectordrawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.graphics.PathParser
import org.xmlpull.v1.XmlPullParser

/**
 * One of the app's vector drawables, whose paths can be recoloured by their android:name
 * ([findPath]); a drawable that is not a vector has no paths.
 */
class VectorIconDrawable(context: Context, @DrawableRes id: Int) : Drawable() {

    /** A named path of the vector and the colours it is filled and outlined ([strokeWidth] > 0) with. */
    inner class VectorPath(
        val name: String?, val path: Path, @ColorInt private var fillColor: Int,
        @ColorInt private var strokeColor: Int, private val strokeWidth: Float
    ) {
        /**
         * invalidateSelf is the outer drawable's, so the new colour shows on its next draw.
         */
        fun setFillColor(@ColorInt color: Int) {
            fillColor = color
            invalidateSelf()
        }

        fun setStrokeColor(@ColorInt color: Int) {
            strokeColor = color
            invalidateSelf()
        }

        internal fun draw(canvas: Canvas) {
            // The shared paint is set back to fill style and this path's colour before each use,
            // since the previous path may have left it stroking in another colour.
            canvas.drawPath(path, paint.apply { style = Paint.Style.FILL; color = fillColor })
            if (strokeWidth > 0) {
                // The stroke width is in viewport units and is scaled along with the canvas.
                canvas.drawPath(path, paint.apply { style = Paint.Style.STROKE; strokeWidth = this@VectorPath.strokeWidth; color = strokeColor })
            }
        }
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paths = mutableListOf<VectorPath>()
    private var viewportWidth = 24f
    private var viewportHeight = 24f
    /**
     * Turns viewport units into pixels for the intrinsic size: a 24-unit viewport at density 2.0
     * gives 48 px.
     */
    private val density = context.resources.displayMetrics.density

    init {
        context.resources.getXml(id).use { xml ->
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                // End tags, text and other events are skipped.
                if (xml.eventType != XmlPullParser.START_TAG) continue
                when (xml.name) {
                    "vector" -> {
                        // A missing attribute keeps the value already held.
                        viewportWidth = xml.getAttributeFloatValue(ANDROID, "viewportWidth", viewportWidth)
                        viewportHeight = xml.getAttributeFloatValue(ANDROID, "viewportHeight", viewportHeight)
                    }
                    "path" -> paths += VectorPath(
                        xml.getAttributeValue(ANDROID, "name"),
                        PathParser.createPathFromPathData(xml.getAttributeValue(ANDROID, "pathData")),
                        xml.getAttributeValue(ANDROID, "fillColor")?.let(Color::parseColor) ?: Color.TRANSPARENT,
                        xml.getAttributeValue(ANDROID, "strokeColor")?.let(Color::parseColor) ?: Color.TRANSPARENT,
                        xml.getAttributeFloatValue(ANDROID, "strokeWidth", 0f)
                    )
                }
            }
        }
    }

    /**
     * Returns the first path with that name; null when none has it.
     */
    fun findPath(name: String): VectorPath? = paths.firstOrNull { it.name == name }

    override fun getIntrinsicWidth() = (viewportWidth * density).toInt()

    override fun getIntrinsicHeight() = (viewportHeight * density).toInt()

    override fun draw(canvas: Canvas) {
        // Saving and restoring keeps the translate and scale from leaking into the caller's
        // canvas.
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Maps the viewport onto the bounds: bounds of 96×48 px with a 24×24 viewport scale by 4
        // across and 2 down.
        canvas.scale(bounds.width() / viewportWidth, bounds.height() / viewportHeight)
        paths.forEach { it.draw(canvas) }
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    private companion object {
        const val ANDROID = "http://schemas.android.com/apk/res/android"
    }
}
