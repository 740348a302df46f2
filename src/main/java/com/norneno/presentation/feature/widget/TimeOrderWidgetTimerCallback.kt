/*
 * Serves as the tick listener for a widget's countdown, writing each formatted remaining time into
 * the timer text and pushing the views to that widget.
 */
package com.norneno.presentation.feature.widget

import android.appwidget.AppWidgetManager
import android.widget.RemoteViews

import com.NorneNo.Spb1000Obedov.R

internal class TimeOrderWidgetTimerCallback(
    private val views: RemoteViews,
    private val appWidgetManager: AppWidgetManager,
    private val appWidgetId: Int,
) : (String, Boolean) -> Unit {

    override fun invoke(time: String, canceled: Boolean) {
        views.setTextViewText(R.id.widget_time_order_timer, time)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
