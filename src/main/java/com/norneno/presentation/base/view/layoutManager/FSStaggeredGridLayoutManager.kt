package com.norneno.presentation.base.view.layoutManager

import android.content.Context
import android.content.res.Configuration
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * A vertical staggered grid with [spanCount] columns in portrait and twice as many in landscape.
 */
class FSStaggeredGridLayoutManager(
    private val context: Context,
    private val baseSpanCount: Int
) : StaggeredGridLayoutManager(baseSpanCount, VERTICAL) {

    init {
        // The super call got baseSpanCount; landscape doubles it here.
        refreshSpanCount()
    }

    fun refreshSpanCount() {
        val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Reads the orientation each time, so calling it after a rotation refreshes the span
        // count: 2 columns in portrait give 4 in landscape.
        spanCount = if (landscape) baseSpanCount * 2 else baseSpanCount
    }
}
