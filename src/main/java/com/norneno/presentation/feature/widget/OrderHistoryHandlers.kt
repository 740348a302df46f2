package com.norneno.presentation.feature.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import com.norneno.data.dto.history.Order
import com.norneno.domain.managers.StatusOrderManager

/** The widget's order history reply: the latest order whose countdown runs, or the empty state. */
internal class OrderHistorySuccessHandler(
    private val widget: TimeOrderAppWidget,
    private val views: RemoteViews,
    private val appWidgetManager: AppWidgetManager,
    private val appWidgetId: Int,
    private val context: Context
) : (List<Order>) -> Unit {

    override fun invoke(orders: List<Order>) = with(widget) {
        views.setProgressVisible(false, appWidgetManager, appWidgetId)
        // Takes the first order in list order that isTimerOrder accepts. When there is none it
        // gets null, which binds the empty state.
        bindOrderContent(views, orders.firstOrNull(StatusOrderManager::isTimerOrder), context, appWidgetManager, appWidgetId)
    }
}

/** No history (no session, no server): the widget shows that there is no order. */
internal class OrderHistoryErrorHandler(
    private val widget: TimeOrderAppWidget,
    private val views: RemoteViews,
    private val appWidgetManager: AppWidgetManager,
    private val appWidgetId: Int,
    private val context: Context
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) = with(widget) {
        views.setProgressVisible(false, appWidgetManager, appWidgetId)
        // Every error binds the same state as a history with no running order.
        bindOrderContent(views, null, context, appWidgetManager, appWidgetId)
    }
}
