package n5

import android.app.Activity
import com.crashlytics.CrashlyticsManager

/** Tags the crash reports with the screen that is open. */
object ErrorReporter {

    /**
     * The activity's simple class name names the screen in the reports.
     */
    fun attach(activity: Activity) = CrashlyticsManager.setScreen(activity.javaClass.simpleName)
}
