/*
 * Builds its dialog once, at construction; show and dismiss only act on that dialog.
 */
package v1

import android.app.Activity
import androidx.annotation.StringRes
import com.NorneNo.Spb1000Obedov.R
import p1.ResourceStrings
import p1.createAlertDialog
import p1.openUrl

/** Offers the app's store page with [message]; a [force]d update can't be put off. */
class UpdateAppDialog(activity: Activity, message: String, force: Boolean) {

    constructor(activity: Activity, @StringRes message: Int, force: Boolean) :
        this(activity, ResourceStrings.getString(message), force)

    /**
     * When forced, the dialog can't be cancelled, and the update button leaves it open after
     * opening the store. There is no Cancel button either, so it stays up until dismiss() is
     * called.
     */
    private val dialog = activity.createAlertDialog(message, cancelable = !force) {
        addButton(R.string.update_app_button, dismissOnClick = !force) {
            activity.openUrl("market://details?id=${activity.packageName}")
        }
        if (!force) addCancelButton()
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
