// Stand-in for the map SDK's view (a renderer, not rebuilt here): it keeps the listeners and the camera's point
// (no zoom, nothing drawn), and is ready as soon as initMap() is called. The concrete map is location.ContextColors.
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

    /** Where the camera looks; a tap on the map picks this point (no district is known here). */
    private var camera: GeoCoordinates? = null

    init {
        setOnClickListener { camera?.let { selectAddressListener?.invoke(it, null) } }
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

    fun moveTo(point: GeoCoordinates, zoom: Float) {
        camera = point
        cameraMoveListener?.invoke(point)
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
