package com.norneno.domain.utility

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

object RealMetricsUtils {

    /** The screen's whole width in pixels, system bars included. */
    fun getWidth(context: Context): Int = DisplayMetrics().also {
        // getRealMetrics, unlike getMetrics, counts the area of the system bars.
        @Suppress("DEPRECATION")
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(it)
    }.widthPixels
}
