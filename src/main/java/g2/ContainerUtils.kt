package g2

import android.view.ViewGroup
import android.widget.LinearLayout

/** The sign-in forms' container: the screen's width, up to a column of [MAX_WIDTH_DP] on a wide screen. */
object ContainerUtils {

    private const val MAX_WIDTH_DP = 480

    /** For the current screen; again after a configuration change. */
    fun setContainerParams(container: LinearLayout) {
        val metrics = container.resources.displayMetrics
        // dp to pixels: at density 2.0 the column is 960 px; a narrower screen keeps MATCH_PARENT.
        val max = (MAX_WIDTH_DP * metrics.density).toInt()
        // With no layout params yet, none are set.
        container.layoutParams = container.layoutParams?.apply {
            width = if (metrics.widthPixels > max) max else ViewGroup.LayoutParams.MATCH_PARENT
        }
    }
}
