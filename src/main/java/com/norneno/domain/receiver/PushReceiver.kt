/*
 * Turns a push broadcast into a call on the open screen. The intent method builds the broadcast
 * with the app's package, the action, the push type's name and the message. onReceive matches that
 * name to one of the three abstract handlers, and intentFilter matches the same action.
 */
package com.norneno.domain.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.norneno.data.dto.push.PushType

/** The open screen's part of a push message about orders, offers or bonuses ([intent] sends one). */
abstract class PushReceiver : BroadcastReceiver() {

    val intentFilter = IntentFilter(ACTION)

    abstract fun bonusesExpiration(messageString: String)

    abstract fun newSpecialOffer()

    abstract fun updateOrderStatus()

    override fun onReceive(context: Context, intent: Intent) {
        // Any other type, or none, is ignored; a missing message reaches bonusesExpiration as an
        // empty string.
        when (intent.getStringExtra(EXTRA_TYPE)) {
            PushType.BONUSES_EXPIRATION.name -> bonusesExpiration(intent.getStringExtra(EXTRA_MESSAGE).orEmpty())
            PushType.SPECIAL_OFFER.name -> newSpecialOffer()
            PushType.ORDER_STATUS.name -> updateOrderStatus()
        }
    }

    companion object {
        private const val ACTION = "com.norneno.action.PUSH"
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_MESSAGE = "message"

        fun intent(context: Context, type: PushType, message: String?): Intent = Intent(ACTION)
            .setPackage(context.packageName).putExtra(EXTRA_TYPE, type.name).putExtra(EXTRA_MESSAGE, message)
    }
}
