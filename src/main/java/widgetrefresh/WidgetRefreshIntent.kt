package widgetrefresh

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.norneno.presentation.feature.widget.TimeOrderAppWidget

/** The order widget's refresh broadcast: the refresh button's, and the app's when an order is placed or changes. */
object WidgetRefreshIntent {

    /**
     * The widget id is the request code, so each widget gets its own PendingIntent.
     * FLAG_UPDATE_CURRENT renews its extras.
     */
    fun create(context: Context, appWidgetId: Int): PendingIntent = PendingIntent.getBroadcast(
        context, appWidgetId, intent(context, appWidgetId), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /** Refreshes every order widget on the home screen. */
    fun updateAll(context: Context) {
        // With no widget on the home screen the id array is empty and nothing is sent.
        AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, TimeOrderAppWidget::class.java))
            .forEach { context.sendBroadcast(intent(context, it)) }
    }

    /**
     * Sent explicitly to the widget class with the id and the update flag.
     */
    private fun intent(context: Context, appWidgetId: Int) = Intent(context, TimeOrderAppWidget::class.java)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        .putExtra("UPDATE_APPWIDGET", true)
}
