package app.display

import android.content.Context
import android.content.Intent
import android.net.Uri

object PhoneDialer {

    /** Opens the dialer with [phone]; ActivityNotFoundException when the device has none. */
    /** Opens a maps app at the point, labelled [title]; ActivityNotFoundException when the device has none. */
    fun openRoute(context: Context, title: String?, subTitle: String?, latitude: Double?, longitude: Double?) =
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude(${Uri.encode(listOfNotNull(title, subTitle).joinToString(", "))})")))

    fun dial(context: Context, phone: String) = context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
}
