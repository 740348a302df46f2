package location

import android.Manifest.permission
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.norneno.data.dto.geolocation.GeoCoordinates

object PermissionHelper {
    /**
     * Hands the device's last known position to [onLocation] once the location permission is granted;
     * without it (or with no fix yet) nothing happens.
     */
    fun requestPermission(context: Context, onLocation: (GeoCoordinates) -> Unit) {
        // This only checks the permission. The user is never asked for it here.
        if (ContextCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // The first enabled provider that has a last fix wins. No new fix is requested.
        val location = manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) } ?: return
        // Coordinates are narrowed from Double to Float.
        onLocation(GeoCoordinates(location.latitude.toFloat(), location.longitude.toFloat()))
    }
}
