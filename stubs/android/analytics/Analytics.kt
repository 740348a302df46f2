// Stand-in for the analytics SDK (no registry serves it): events go to the device log instead of an
// analytics service.
package analytics

import android.content.Context
import android.util.Log

object Analytics {

    fun start(context: Context) = log("start ${context.packageName}")

    fun log(event: String) {
        Log.i("Analytics", event)
    }

    fun logImageOpened() = log("image_opened")

    fun logParameterChanged() = log("parameter_changed")
}
