package app.display

import android.content.Context
import android.content.Intent
import android.net.Uri

object PhoneDialer {

    /**
     * Opens a maps app at the point, labelled [title], [subTitle] and [phone]; ActivityNotFoundException when the
     * device has none. [onDone] runs once the maps app is opened.
     */
    fun openRoute(context: Context, title: String?, subTitle: String?, latitude: Double?, longitude: Double?,
                  phone: String? = null, onDone: () -> Unit = {}) {
        // The label joins the non-null parts with ", " and is URI-encoded.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude(${Uri.encode(listOfNotNull(title, subTitle, phone).joinToString(", "))})")))
        // Runs only if startActivity did not throw.
        onDone()
    }

    /** Opens the dialer with [phone]; ActivityNotFoundException when the device has none. */
    fun dial(context: Context, phone: String) = context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
}
