package v1

import android.content.Context
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.PolicyPref
import p1.ResourceStrings
import p1.createAlertDialog
import p1.openUrl

/** Asks to accept the privacy policy, which it opens on request; accepting is kept in PolicyPref. */
class PrivacyDialog(context: Context, title: String, cancelable: Boolean) {

    /**
     * Closing without accepting leaves privacyAccept as it was.
     */
    private val dialog = context.createAlertDialog(
        ResourceStrings.getString(R.string.politic_privacy_text), title = title, cancelable = cancelable
    ) {
        // Accepting stores the flag, and the dialog then closes.
        addButton(R.string.politic_privacy_accept) { PolicyPref.privacyAccept = true }
        // Reading keeps the dialog open, so the user can still accept after coming back from the
        // policy.
        addButton(R.string.politic_privacy_read, dismissOnClick = false) { context.openUrl(LocationPref.getPolicyString()) }
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
