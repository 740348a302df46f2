// Stand-in for the push messaging SDK (no registry serves it). The app registers its Receiver at start, as
// it would the SDK's messaging service; the receiver gets this install's token, then every message as the
// data pairs the server sent, on a worker thread as the SDK delivers them. Nothing reaches this machine from
// outside: deliver() is the arrival of a message.
package push.sdk

import android.content.Context
import java.util.UUID
import kotlin.concurrent.thread

object PushMessaging {

    interface Receiver {
        fun onNewToken(token: String)
        fun onMessageReceived(data: Map<String, String>)
    }

    @Volatile
    private var receiver: Receiver? = null

    /** Registers [receiver] and gives it the install's token, made on first use and kept. */
    fun register(context: Context, receiver: Receiver) {
        this.receiver = receiver
        val prefs = context.getSharedPreferences("push_sdk", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
        receiver.onNewToken(token)
    }

    /** A message arrives: the receiver gets it on a new worker thread (returned); none registered drops it. */
    fun deliver(data: Map<String, String>): Thread? =
        receiver?.let { thread(name = "push") { it.onMessageReceived(data) } }
}
