/*
 * Reports whether the device's location setting is off, through LocationManagerCompat.
 */
package utils

import android.content.Context
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat

object GeoUtils {
    /** True when the device's location service is off. */
    fun isLocationDisabled(context: Context): Boolean {
        // No LocationManager from the system counts as disabled.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return true
        return !LocationManagerCompat.isLocationEnabled(manager)
    }
}
