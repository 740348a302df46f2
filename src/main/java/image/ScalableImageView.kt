package image

import android.content.Context
import android.graphics.Matrix
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that can be given a fixed size, and can fill its width with the image's top
 * part (top fill).
 */
class ScalableImageView(context: Context) : AppCompatImageView(context) {

    private var topFill = false

    fun setSize(width: Int, height: Int) {
        // A view not yet in a layout gets FrameLayout params.
        val params = layoutParams ?: FrameLayout.LayoutParams(width, height)
        params.width = width
        params.height = height
        layoutParams = params
    }

    fun setTopFill(enable: Boolean) {
        topFill = enable
        requestLayout()
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        // The new bounds are set first; their result is returned as is.
        val changed = super.setFrame(l, t, r, b)
        val image = drawable
        // A drawable without an intrinsic width (0 or -1) keeps the normal scaling, and the width
        // is never divided by zero.
        if (topFill && image != null && image.intrinsicWidth > 0) {
            // Scaled to the view's width from the top-left corner; what is below the view is cut.
            val scale = (r - l).toFloat() / image.intrinsicWidth
            imageMatrix = Matrix().apply { setScale(scale, scale) }
        }
        return changed
    }
}
