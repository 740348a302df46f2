package screen

import android.content.res.Resources

/**
 * itemWidth(3) on a 1080-pixel-wide screen gives 360.0 pixels.
 */
object ScreenMetrics {
    /** In pixels, in the current orientation. */
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    /** The width of one of [columns] equal columns across the screen. */
    fun itemWidth(columns: Int): Float = getScreenWidth().toFloat() / columns
}
