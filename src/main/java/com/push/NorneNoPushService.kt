/*
 * Routes each push message. An ORDER_STATUS push first refreshes every widget. Then the registered
 * listener gets the first chance to show the message on screen, and anything it does not show
 * becomes a system notification. The single instance is handed to the push SDK, and the screen
 * registers its listener through setListener; until a listener is set, every message becomes a
 * notification.
 */
package com.push

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.AppFragmentStatus
import com.norneno.data.dto.push.FeedbackType
import com.norneno.data.dto.push.PushType
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.App
import com.norneno.domain.receiver.PushReceiver
import com.norneno.presentation.feature.main.activity.MainActivity
import push.sdk.PushMessaging
import widgetrefresh.WidgetRefreshIntent
import z3.PushCallbacks

/**
 * The app's push messages (data: "type" a PushType name, "title", "message", "feedback_id",
 * "feedback_type"): shown on the open screen through its listener and PushReceiver, else as a
 * notification that opens the app.
 */
class NorneNoPushService private constructor() : PushMessaging.Receiver {

    /**
     * Volatile, so a listener set on one thread is seen by the thread that delivers messages.
     */
    @Volatile
    private var listener: PushCallbacks.Listener? = null

    fun setListener(listener: PushCallbacks.Listener) {
        this.listener = listener
    }

    override fun onNewToken(token: String) = SettingsPref.setPushToken(token)

    override fun onMessageReceived(data: Map<String, String>) {
        // An unknown or missing type counts as PLAIN, which is never shown on screen, so it always
        // becomes a notification.
        val type = PushType.values().firstOrNull { it.name == data["type"] } ?: PushType.PLAIN
        if (type == PushType.ORDER_STATUS) WidgetRefreshIntent.updateAll(App.instance)
        // Copied to a local, so all the checks below use one listener even if setListener runs in
        // the meantime.
        val listener = listener
        val shown = when {
            listener == null -> false
            // Chat messages reach the listener even when the app is in the background. They become
            // notifications only when the listener answers NOT_OPEN.
            type == PushType.CHAT -> listener.onChatMessage(data["title"]) != AppFragmentStatus.NOT_OPEN
            type == PushType.PLAIN || !listener.isAppInForeground() -> false
            // A feedback push whose feedback_type matches no FeedbackType is not shown and falls
            // through to a notification.
            type == PushType.FEEDBACK -> {
                val feedbackType = FeedbackType.values().firstOrNull { it.name == data["feedback_type"] }
                feedbackType?.let { listener.showFeedback(data["feedback_id"], it) }
                feedbackType != null
            }
            else -> true.also { App.instance.sendBroadcast(PushReceiver.intent(App.instance, type, data["message"])) }
        }
        if (!shown) notify(type, data)
    }

    @SuppressLint("MissingPermission")
    private fun notify(type: PushType, data: Map<String, String>) {
        val app = App.instance
        val manager = NotificationManagerCompat.from(app)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(app.getString(R.string.app_name)).build()
        )
        // The open and delete intents differ by action. Their request code is the type's ordinal,
        // so notifications of the same type share these PendingIntents, and FLAG_UPDATE_CURRENT
        // refreshes them.
        fun open(action: String) = PendingIntent.getActivity(
            app, type.ordinal,
            Intent(app, MainActivity::class.java).setAction(action).putExtra("PUSH_TYPE", type),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.side_notification)
            .setContentTitle(data["title"] ?: app.getString(R.string.app_name))
            .setContentText(data["message"])
            .setAutoCancel(true)
            .setContentIntent(open("PUSH_ACTION_OPEN"))
            .setDeleteIntent(open("PUSH_ACTION_DELETE"))
            .build()
        // The id is the current time in milliseconds cut to an Int, so a new notification normally
        // gets its own slot instead of replacing the previous one.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }

    companion object {
        private const val CHANNEL = "push"
        private val instance = NorneNoPushService()

        @JvmStatic
        fun getInstance(): NorneNoPushService = instance
    }
}
