package f0

import android.content.Context
import com.push.NorneNoPushService
import push.sdk.PushMessaging

/** Starts the outside SDKs at app start. */
object Initializer {

    /** The push SDK hands its token and messages to the app's push service. */
    fun setUp(context: Context) = PushMessaging.register(context, NorneNoPushService.getInstance())
}
