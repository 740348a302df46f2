package screen

import android.content.res.Resources

object ScreenMetrics {
    /** In pixels, in the current orientation. */
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels
}
