/*
 * Runs a home screen widget that shows the latest order with a live countdown, its time, its
 * status and a prepayment mark. Every refresh path ends in refreshWidget, which picks a small or
 * large layout from the widget's size, wires the click and refresh intents and pushes the bare
 * views. After 300 ms it requests order history through the injected controller. The result
 * handlers get this provider and the same RemoteViews, and bindOrderContent fills those views and
 * starts a per-widget OrderCountDownTimer. Each tick of that timer rewrites the timer text, and
 * its finish triggers another refresh. Timers live in a static map keyed by widget id, so they
 * outlive the provider instance and can be cancelled on rebind or deletion.
 */
package com.norneno.presentation.feature.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.RemoteViews
import android.widget.TextView

import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.payment.PaymentStatus
import com.norneno.domain.App
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.command.GetOrderHistoryCommand
import com.norneno.domain.controller.IController
import com.norneno.domain.managers.StatusOrderManager
import com.norneno.domain.utility.NorneNoDateFormat
import com.norneno.presentation.feature.main.activity.MainActivity

import java.util.Locale
import javax.inject.Inject

import kotlin.math.floor

import p1.dpToPx
import extensions.drawableToBitmap
import p1.getMainColor as getAccentColor
import p1.ResourceStrings.getString as getResString
import p1.setTextStyle

import formatting.TimerTextFormatter

import timer.OrderCountDownTimer

import widgetrefresh.WidgetRefreshIntent

class TimeOrderAppWidget : AppWidgetProvider() {

    private val defaultValue = -1

    private val dateFormat = NorneNoDateFormat("HH:mm", Locale.getDefault())
    /**
     * Last order passed to bindOrderContent on this instance; refreshWidget rebinds it when called
     * with loadCacheOrder true, and a null value there shows the empty state.
     */
    private var order: Order? = null

    @Inject
    lateinit var norneNoController: IController

    companion object {
        /**
         * Shared across provider instances and keyed by widget id; bindOrderContent cancels a
         * widget's old timer before starting a new one, and onDeleted removes the entries.
         */
        private val timers = HashMap<Int, OrderCountDownTimer>()
    }

    init {
        // Fills norneNoController at construction, so it is set before any callback such as
        // loadOrderHistory runs.
        App.instance.getAppComponent().inject(this)
    }

    // Fits the timer text into the widget width on the small layout
    private fun adjustTimerTextSize(
        context: Context,
        views: RemoteViews,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        order: Order?
    ) {
        // The large layout keeps its style size, and only the small one is shrunk.
        if (views.isLargeLayout()) return

        val sampleText = TextView(context)
        sampleText.setTextStyle(R.style.TimerTextStyleSmall)

        val textPaint = sampleText.paint

        // Available width is the minimum widget width less 41 dp; a missing option reads as 0,
        // which gives -41.
        val maxWidth = getMinWidth(getWidgetOptions(appWidgetId, appWidgetManager)) - 41
        val targetWidth = context.dpToPx(maxWidth)

        if (targetWidth <= 0) return

        val textBounds = Rect()

        // Measures the string that would be shown now, or a zero placeholder when there is no
        // order.
        val measuredText = order?.let {
            val timeRemaining = OrderCountDownTimer.getRemainingTime(it)
            TimerTextFormatter.format(timeRemaining)
        } ?: "00:00:00"

        textPaint.getTextBounds(measuredText, 0, measuredText.length, textBounds)

        val textWidth: Int = textBounds.width()

        // Scales the font by available width over measured width, and the cap below means it only
        // ever shrinks: 40 px text measuring 200 px with 150 px available gives 30 px. A zero
        // measured width gives an infinite ratio, which the cap turns back into the style size.
        var targetTextSize = textPaint.textSize * (targetWidth.toFloat() / textWidth)

        if (targetTextSize > textPaint.textSize)
            targetTextSize = textPaint.textSize

        views.setTextViewTextSize(
            R.id.widget_time_order_timer,
            TypedValue.COMPLEX_UNIT_PX,
            targetTextSize
        )
    }

    // Converts a size in dp to a number of home screen cells
    private fun calculateCellCount(internalDps: Int): Int {
        // Takes off 30 dp and counts 70 dp cells, rounding down: 250 dp gives 3, and 90 dp gives
        // 0, which becomes 1. A missing option (0 dp) gives -1, which is left as is and still
        // selects the small layout.
        val cellCount = floor(((internalDps.toDouble() - 2 * 15) / 70)).toInt()
        return if (cellCount == 0) 1 else cellCount
    }

    private fun getWidgetOptions(appWidgetId: Int, appWidgetManager: AppWidgetManager?): Bundle? {
        return appWidgetManager?.getAppWidgetOptions(appWidgetId)
    }

    private fun createRemoteViews(
        context: Context,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int
    ): RemoteViews {
        val widgetOptions = getWidgetOptions(appWidgetId, appWidgetManager)
        val width = calculateCellCount(getMaxWidth(widgetOptions))
        val height = calculateCellCount(getMaxHeight(widgetOptions))

        // Both dimensions must reach 3 by 2 cells for the large layout: 250 x 180 dp gives 3 x 2
        // and picks it, while 250 x 130 dp gives 3 x 1 and the small one.
        return when {
            width < 3 || height < 2 -> {
                RemoteViews(context.packageName, R.layout.widget_order_2x1)
            }
            else -> {
                RemoteViews(context.packageName, R.layout.widget_order_3x2)
            }
        }
    }

    /**
     * A missing bundle or key yields 0, as it does in the two getters below.
     */
    private fun getMaxHeight(options: Bundle?) =
        if (options != null && options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT))
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        else 0

    private fun getMaxWidth(options: Bundle?) =
        if (options != null && options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH))
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        else 0

    private fun getMinWidth(options: Bundle?) =
        if (options != null && options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH))
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        else 0

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        appWidgetIds.forEach {
            refreshWidget(context, appWidgetManager, it)
        }
    }

    internal fun bindOrderContent(
        views: RemoteViews,
        order: Order?,
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        this.order = order
        // Cancels any running timer first so ticks from an old order never overwrite this one;
        // with a null order, the cancelled timer stays in the map.
        timers[appWidgetId]?.cancel()

        if (order == null) {
            views.showEmptyState(true)
            appWidgetManager.updateAppWidget(appWidgetId, views)
            return
        }

        views.showEmptyState(false)

        // Each tick writes into these same views; on finish, the widget reloads from the
        // controller with progress shown instead of rebinding the cached order.
        timers[appWidgetId] = OrderCountDownTimer(order).apply {
            setOnTickListener(TimeOrderWidgetTimerCallback(views, appWidgetManager, appWidgetId))

            setOnFinishListener {
                refreshWidget(context, appWidgetManager, appWidgetId, false)
            }

            start()
        }

        // Sizing reads the remaining time directly from the order, not from the timer's last tick.
        adjustTimerTextSize(context, views, appWidgetManager, appWidgetId, order)

        views.setTextViewText(
            R.id.widget_time_order_date, String.format(
                getResString(R.string.history_order_time),
                dateFormat.format(order.date)
            )
        )

        // The large layout prefixes the status label, and the small one shows only the name.
        views.setTextViewText(
            R.id.widget_time_order_status,
            if (views.isLargeLayout())
                getResString(R.string.history_order_status) + " " + StatusOrderManager.normalizeName(order)
            else
                StatusOrderManager.normalizeName(order)
        )

        // The prepayment mark appears only for paid orders on the small layout.
        views.setViewVisibility(
            R.id.widget_time_order_prepayment,
            if (order.payment?.status == PaymentStatus.YES && !views.isLargeLayout())
                View.VISIBLE
            else
                View.GONE
        )

        context.drawableToBitmap(R.drawable.ic_prepayment, defaultValue)?.let {
            views.setImageViewBitmap(R.id.widget_time_order_prepayment, it)
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun refreshWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        loadCacheOrder: Boolean = false
    ) {
        // Each refresh starts from a new RemoteViews, so everything set earlier must be set again
        // here.
        val views = createRemoteViews(context, appWidgetManager, appWidgetId)

        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra("EXTRA_TYPE_ITEM", MenuTypeItem.ORDER_HISTORY)

        // Request code 0 with the same intent gives every widget the same PendingIntent;
        // FLAG_IMMUTABLE is applied from API 23.
        views.setOnClickPendingIntent(
            R.id.widget_time_order_container,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    0
                )
            }
        )

        // Sets the top background through setImageResource, then tints it through setColorFilter
        // with the accent color of AppTheme.
        views.setInt(
            R.id.widget_time_order_top_container_background, "setImageResource",
            R.drawable.bg_widget_timer_order_top
        )

        views.setInt(
            R.id.widget_time_order_top_container_background, "setColorFilter",
            ContextThemeWrapper(context, R.style.AppTheme).getAccentColor()
        )

        context.drawableToBitmap(R.drawable.ic_refresh_round_small, defaultValue)?.let {
            views.setImageViewBitmap(R.id.widget_time_order_refresh, it)
        }

        views.setOnClickPendingIntent(
            R.id.widget_time_order_refresh, WidgetRefreshIntent.create(context, appWidgetId)
        )

        // Pushes the frame before any order data, so the new layout appears at once.
        appWidgetManager.updateAppWidget(appWidgetId, views)

        // A cached rebind keeps content visible during the reload, and in that case no progress
        // indicator is shown.
        if (loadCacheOrder) {
            bindOrderContent(views, order, context, appWidgetManager, appWidgetId)
        }

        loadOrdersDelayed(views, context, appWidgetManager, appWidgetId, loadCacheOrder.not())
    }

    private fun RemoteViews.isLargeLayout() =
        layoutId == R.layout.widget_order_3x2

    private fun loadOrdersDelayed(
        views: RemoteViews,
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        viewsWithProgress: Boolean
    ) {
        if (viewsWithProgress)
            views.setProgressVisible(true, appWidgetManager, appWidgetId)

        // The load runs 300 ms later on the main thread rather than inside the current callback.
        Handler(Looper.getMainLooper()).postDelayed({
            loadOrderHistory(views, appWidgetManager, appWidgetId, context)
        }, 300)
    }

    private fun loadOrderHistory(
        views: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        context: Context
    ) {
        val command = GetOrderHistoryCommand(null, 20)
        val callback = BaseLoadCallback<List<Order>>()

        // Both handlers receive this provider and the same views, so results land in the
        // RemoteViews built by refreshWidget.
        callback.apply {
            setCatchCache(false)
            setOnError(OrderHistoryErrorHandler(this@TimeOrderAppWidget, views, appWidgetManager, appWidgetId, context))
            setOnSuccess(OrderHistorySuccessHandler(this@TimeOrderAppWidget, views, appWidgetManager, appWidgetId, context))
        }

        norneNoController.execute(command, callback)
    }

    private fun RemoteViews.showEmptyState(state: Boolean) {
        // Exactly one of the empty message and the content container is visible.
        setViewVisibility(
            R.id.widget_time_order_empty,
            if (state) View.VISIBLE else View.GONE
        )
        setViewVisibility(
            R.id.widget_time_order_content_container,
            if (state) View.GONE else View.VISIBLE
        )
    }

    internal fun RemoteViews.setProgressVisible(
        state: Boolean,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        setViewVisibility(
            R.id.widget_time_order_progress,
            if (state) View.VISIBLE else View.GONE
        )
        // INVISIBLE keeps the refresh button's space while progress shows, so the layout does not
        // shift.
        setViewVisibility(
            R.id.widget_time_order_refresh,
            if (state) View.INVISIBLE else View.VISIBLE
        )
        appWidgetManager.updateAppWidget(appWidgetId, this)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // A resize picks a layout for the new size, rebinds the cached order at once, then
        // reloads.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        if (context != null && appWidgetManager != null)
            refreshWidget(context, appWidgetManager, appWidgetId, true)
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        // Cancelling before removal stops ticks that would keep updating a removed widget.
        appWidgetIds?.forEach {
            timers.remove(it)?.cancel()
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        // Falls back to INVALID_APPWIDGET_ID when the intent or the extra is missing.
        val appWidgetId = intent?.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )?.takeIf { it != AppWidgetManager.INVALID_APPWIDGET_ID }
            ?: AppWidgetManager.INVALID_APPWIDGET_ID

        val isUpdateAppWidgetRequest = intent?.getBooleanExtra(
            "UPDATE_APPWIDGET",
            false
        )

        // Standard widget broadcasts are handled by super above; only intents carrying a valid id
        // and UPDATE_APPWIDGET set to true go on, and a null intent already fails the id check.
        if (context == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || isUpdateAppWidgetRequest == false) {
            return
        }

        // A refresh request reloads with progress shown and no cached rebind.
        refreshWidget(context, AppWidgetManager.getInstance(context), appWidgetId)
    }
}
