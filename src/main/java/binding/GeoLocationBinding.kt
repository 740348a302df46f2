package binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.NorneNo.Spb1000Obedov.R

/** The map widget's views (layout geo_location): the map's place, the centre marker and the locate button. */
class GeoLocationBinding private constructor(val root: View) {
    /**
     * Looked up once, when the binding is built, so a layout lacking one of these ids fails here
     * rather than on first use.
     */
    val mapContainer: ViewGroup = root.findViewById(R.id.mapContainer)
    val markerView: ImageView = root.findViewById(R.id.markerView)
    val locateButton: View = root.findViewById(R.id.locateButton)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            GeoLocationBinding(inflater.inflate(R.layout.geo_location, parent, attachToParent))
    }
}
