package extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/** The drawable drawn into a square bitmap of [size] pixels (its own size when negative); null if there is none. */
fun Context.drawableToBitmap(@DrawableRes id: Int, size: Int): Bitmap? {
    val drawable = ContextCompat.getDrawable(this, id) ?: return null
    // A drawable with no intrinsic size reports -1; clamping to 1 keeps createBitmap from getting
    // a non-positive size.
    val width = if (size < 0) drawable.intrinsicWidth.coerceAtLeast(1) else size
    val height = if (size < 0) drawable.intrinsicHeight.coerceAtLeast(1) else size
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(it))
    }
}
