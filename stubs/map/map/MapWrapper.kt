// Stand-in for the map SDK's view (a renderer, not rebuilt here): it keeps the listeners, the camera's point
// (no zoom, no tiles) and the objects put on the map, and is ready as soon as initMap() is called. When the
// camera stops, and on a tap, it reports the point under the centre with the districts whose area holds it.
// The concrete map is location.MapView.
package map

import android.content.Context
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import com.norneno.data.dto.geolocation.GeoCoordinates
import com.norneno.data.dto.locations.District
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.presentation.feature.maps.MapInitListener

abstract class MapWrapper(context: Context) : FrameLayout(context) {

    private var initListener: MapInitListener? = null
    private var selectAddressListener: ((GeoCoordinates, List<District>?) -> Unit)? = null
    private var cameraMoveListener: ((GeoCoordinates) -> Unit)? = null
    private var selectPickupAddressListener: ((PickupAddress) -> Unit)? = null
    private var selectDistrictListener: ((District, String) -> Unit)? = null

    /** Where the camera looks. */
    private var camera: GeoCoordinates? = null
    private var districts: List<District> = emptyList()

    init {
        setOnClickListener { camera?.let(::reportAddress) }
    }

    fun setMapOnInit(listener: MapInitListener) {
        initListener = listener
    }

    /** The map is ready at once and hands itself to the init listener. */
    fun initMap() {
        initListener?.onMapReady(this)
    }

    fun setSelectAddressListener(listener: (GeoCoordinates, List<District>?) -> Unit) {
        selectAddressListener = listener
    }

    fun setCameraMoveListener(listener: (GeoCoordinates) -> Unit) {
        cameraMoveListener = listener
    }

    fun setSelectPickupAddressListener(listener: (PickupAddress) -> Unit) {
        selectPickupAddressListener = listener
    }

    fun setSelectDistrictListener(listener: (District, String) -> Unit) {
        selectDistrictListener = listener
    }

    abstract fun setTitle(title: String)

    /** Draws the districts (polygons of their areas) and the pickup points (markers). */
    open fun addObjects(districts: List<District>, pickups: List<PickupAddress>) {
        this.districts = districts
    }

    /** A tap on a pickup point's marker. */
    protected fun pickupTapped(pickup: PickupAddress) = selectPickupAddressListener?.invoke(pickup)

    /** A tap on a district's polygon. */
    protected fun districtTapped(district: District) = selectDistrictListener?.invoke(district, "polygon")

    fun moveTo(point: GeoCoordinates, zoom: Float) {
        camera = point
        cameraMoveListener?.invoke(point)
        reportAddress(point)
    }

    private fun reportAddress(point: GeoCoordinates) {
        selectAddressListener?.invoke(point, districts.filter { contains(it.area.orEmpty(), point) })
    }

    /** Whether the polygon [area] holds [point] (even-odd rule). */
    private fun contains(area: List<GeoCoordinates>, point: GeoCoordinates): Boolean {
        val x = point.longitude ?: return false
        val y = point.latitude ?: return false
        var inside = false
        area.forEachIndexed { i, a ->
            val b = area[(i + area.size - 1) % area.size]
            val ay = a.latitude ?: 0f
            val by = b.latitude ?: 0f
            val ax = a.longitude ?: 0f
            val bx = b.longitude ?: 0f
            if ((ay > y) != (by > y) && x < (bx - ax) * (y - ay) / (by - ay) + ax) inside = !inside
        }
        return inside
    }

    /** Releases the map: no listener is called afterwards. */
    fun clear() {
        initListener = null
        selectAddressListener = null
        cameraMoveListener = null
        selectPickupAddressListener = null
        selectDistrictListener = null
    }

    /** The SDK starts and stops drawing with the host's lifecycle; this stand-in draws nothing to pause. */
    fun onLifecycleEvent(event: Lifecycle.Event) = Unit
}
