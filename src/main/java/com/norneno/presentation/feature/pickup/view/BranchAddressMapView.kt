/*
 * Full-screen map with a toolbar for picking a pickup address or a district. The layout is
 * inflated in init, before any bindView field is read. applyMode sets the title, shows the map and
 * forwards map selections to the two public listeners. Those listeners are read at selection time,
 * so they can be assigned before or after applyMode.
 */
package com.norneno.presentation.feature.pickup.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleObserver
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.locations.District
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.presentation.base.view.toolbar.FSToolbar
import com.norneno.presentation.feature.maps.GeoLocationView
import extensions.bindView

class BranchAddressMapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), LifecycleObserver {

    val mapView: GeoLocationView by bindView(R.id.pickupAddressesMap)
    private val pickupToolbar: FSToolbar by bindView(R.id.pickupAddressesMapToolbar)

    var selectAddressListener: ((PickupAddress) -> Unit)? = null
    var selectDistrictListener: ((District, clickType: String) -> Unit)? = null

    init {
        inflate(context, R.layout.custom_pickup_addresses_map_view, this)
        pickupToolbar.navigationClickListener = { }
    }

    fun applyMode(showPickups: Boolean, showDistricts: Boolean){
        // The title depends only on showPickups, so when both flags are true the pickup title
        // wins.
        pickupToolbar.setTitle(if (showPickups) R.string.about_pickup_address else R.string.location_districts)
        // The two flags choose whether districts and pickup markers are drawn, and the other
        // arguments are passed as fixed values.
        mapView.show(null, false, showDistricts, showPickups, 15, 12.35f)
        mapView.selectPickupAddressListener = {
            selectAddressListener?.invoke(it)
        }
        // Selections with a null district are dropped and a null click type becomes an empty
        // string, so the public listener always receives non-null values.
        mapView.selectDistrictListener = { district, clickType ->
            if (district != null) selectDistrictListener?.invoke(district, clickType.orEmpty())
        }
    }
}
