package app.display

import android.content.Context
import android.content.Intent
import android.net.Uri

object PhoneDialer {

    /** Opens the dialer with [phone]; ActivityNotFoundException when the device has none. */
    fun dial(context: Context, phone: String) = context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
}
