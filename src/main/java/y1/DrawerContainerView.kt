package y1

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

/**
 * The shell's side menu: the first child is the content, the child with a start layout_gravity the
 * drawer that slides over it.
 */
open class DrawerContainerView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    DrawerLayout(context, attrs, defStyleAttr) {

    interface DrawerListener {
        fun onDrawerSlide(slideOffset: Float)

        fun onDrawerClosed()
    }

    private var drawerListener: DrawerListener? = null

    init {
        // Registered once for the view's whole life. It forwards to whichever DrawerListener is
        // currently set, so swapping listeners needs no re-registration. Events that arrive before
        // any listener is set are dropped.
        addDrawerListener(object : SimpleDrawerListener() {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                drawerListener?.onDrawerSlide(slideOffset)
            }

            override fun onDrawerClosed(drawerView: View) {
                drawerListener?.onDrawerClosed()
            }
        })
    }

    fun setDrawerListener(listener: DrawerListener) {
        drawerListener = listener
    }

    fun setDrawerWidth(width: Int) {
        // The drawer is the first child whose layout_gravity is set. If no child has one, the call
        // does nothing.
        val drawer = (0 until childCount).map(::getChildAt)
            .firstOrNull { (it.layoutParams as LayoutParams).gravity != Gravity.NO_GRAVITY } ?: return
        // Assigning layoutParams again requests a new layout, so the new width takes effect.
        drawer.layoutParams = drawer.layoutParams.apply { this.width = width }
    }

    /** A blocked drawer stays closed: no swipe opens it. */
    fun setBlockDrawer(block: Boolean) =
        setDrawerLockMode(if (block) LOCK_MODE_LOCKED_CLOSED else LOCK_MODE_UNLOCKED)

    /** Whether the drawer is out (open or being dragged), so that back or a drag closes it. */
    fun isDragAllowed(): Boolean = isDrawerVisible(GravityCompat.START)

    /**
     * Animated, unlike reset.
     */
    fun closeDrawer() = closeDrawer(GravityCompat.START)

    /** Closes the drawer at once. */
    fun reset() = closeDrawer(GravityCompat.START, false)
}
