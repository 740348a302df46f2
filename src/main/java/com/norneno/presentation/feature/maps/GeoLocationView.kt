/*
 * A map view that is embedded inside this layout's inflated container, with the map's events
 * passed on to four public callback properties and host lifecycle events forwarded to the map.
 * Call show() first: it stores the visibility flags, padding and zoom, then creates the map, sets
 * the centre marker and wires the locate button. The map is created only on the first show() and
 * is re-attached to the container on every later call. clear() drops the callbacks and the map and
 * also nulls the binding, so calls that go through the binding have no effect afterwards.
 */
package com.norneno.presentation.feature.maps

import android.Manifest.permission
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import binding.GeoLocationBinding
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.geolocation.GeoCoordinates
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.locations.District
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.data.pref.LocationPref
import com.norneno.presentation.feature.main.activity.MainActivity
import v1.addButton
import v1.setOnDismissListener
import p1.ContextUtils
import p1.showDialog
import location.MapView
import location.PermissionHelper
import map.MapWrapper
import utils.DisplayUtils
import utils.GeoUtils

class GeoLocationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), LifecycleEventObserver {

    /**
     * The map listeners wired in setupMap read these properties each time they fire, so a callback
     * assigned or replaced after show() still takes effect.
     */
    var onAddressReturned: ((GeoCoordinates, List<District>?) -> Unit)? = null
    var cameraMoveListener: ((GeoCoordinates) -> Unit)? = null
    var selectPickupAddressListener: ((PickupAddress) -> Unit)? = null
    var selectDistrictListener: ((District?, String?) -> Unit)? = null

    private var mapView: MapWrapper? = null
    private var binding: GeoLocationBinding? = null
    var polygonsVisible = false
        private set
    var pickupsVisible = false
        private set
    private var padding = 0
    private var zoom = 17.1f
    /**
     * Read once when the view is constructed, so later changes to LocationPref.city are not seen
     * by this view.
     */
    private val city: City?

    init {
        binding = GeoLocationBinding.inflate(LayoutInflater.from(context), this, true)
        city = LocationPref.city
    }

    private fun setupMap(city: City?, startPosition: GeoCoordinates?) {
        // Later show() calls skip this block, so a new startPosition or padding is not applied to
        // a map that already exists.
        if (mapView == null) {
            mapView = MapView(context)
            var bottomMargin =
                resources.getDimension(R.dimen.additional_map_margin).toInt() + DisplayUtils.getBottomOffset(
                    padding
                )
            // A negative result leaves the button's margin unchanged, but the value is still
            // passed unchanged to MapInitListener below.
            if (bottomMargin >= 0) {
                (binding?.locateButton?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    it.bottomMargin = bottomMargin
                    binding?.locateButton?.layoutParams = it
                }
            }
            // The init listener is registered before initMap() so it is already in place when
            // initialisation runs.
            mapView?.setMapOnInit(MapInitListener(bottomMargin, this, city, startPosition))
            mapView?.initMap()
            mapView?.setSelectAddressListener { point, districts ->
                onAddressReturned?.invoke(
                    point, districts
                )
            }
            mapView?.setCameraMoveListener { cameraMoveListener?.invoke(it) }
            mapView?.setSelectPickupAddressListener { selectPickupAddressListener?.invoke(it) }
            mapView?.setSelectDistrictListener { district: District, clickType: String ->
                selectDistrictListener?.invoke(district, clickType)
            }
        }
        // Clearing the container first detaches the reused map, because adding a view that already
        // has a parent throws IllegalStateException.
        binding?.mapContainer?.removeAllViews()
        binding?.mapContainer?.addView(mapView)
    }


    private fun setupLocateButton() {
        // Each show() replaces the previous click listener rather than stacking another one.
        binding?.locateButton?.setOnClickListener {
            val activity = context
            if (activity is MainActivity) {
                // Both branches request the same permission with the same request code and differ
                // only in which API issues the request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.requestPermissions(
                        arrayOf(permission.ACCESS_FINE_LOCATION), 1234
                    )
                } else {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(permission.ACCESS_FINE_LOCATION),
                        1234
                    )
                }
            }
            // The settings dialog is shown in addition to the permission request and does not stop
            // the code below from running.
            if (GeoUtils.isLocationDisabled(context)) {
                context.showDialog(R.string.warning_enable_geolocation) {
                    addButton(R.string.geolocation_go_to_options) {
                        this@GeoLocationView.context.startActivity(
                            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        )
                    }
                    setOnDismissListener { _ -> }
                }
            }
            // The callback moves the map using the zoom saved by the most recent show(), not the
            // map's current zoom.
            PermissionHelper.requestPermission(
                context
            ) { location -> moveMapTo(location, zoom) }
        }
    }

    private fun setVisibleMarker(visible: Boolean) {
        // The tint is refreshed from the accent colour on every call, including when the marker is
        // being hidden.
        binding?.markerView?.let { imageView ->
            ImageViewCompat.setImageTintList(
                imageView, ColorStateList.valueOf(ContextUtils.getAccentColor(context))
            )
        }
        binding?.markerView?.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * Polygon and pickup visibility are applied when the map is set up (MapInitListener).
     */
    fun show(
        startPosition: GeoCoordinates? = null,
        isVisibleMarker: Boolean = false,
        isVisiblePolygons: Boolean = false,
        isVisiblePickups: Boolean = false,
        padding: Int = 0,
        zoom: Float = 17.1f
    ) {
        this.polygonsVisible = isVisiblePolygons
        this.pickupsVisible = isVisiblePickups
        this.padding = padding
        this.zoom = zoom
        setupMap(city, startPosition)
        setVisibleMarker(isVisibleMarker)
        setupLocateButton()
    }

    fun setTitle(title: String) {
        mapView?.setTitle(title)
    }

    /**
     * After clear(), show() would build a new map, but because the binding stays null that map is
     * never attached to a container.
     */
    fun clear() {
        onAddressReturned = null
        cameraMoveListener = null
        selectPickupAddressListener = null
        selectDistrictListener = null
        binding?.mapContainer?.removeAllViews()
        mapView?.clear()
        mapView = null
        binding = null
    }

    /**
     * The zoom argument is used only for this move and does not replace the zoom stored by show().
     */
    fun moveMapTo(point: GeoCoordinates, zoom: Float) {
        mapView?.moveTo(point, zoom)
    }

    fun setLocateButtonVisible(isVisible: Boolean) {
        binding?.locateButton?.visibility = if (isVisible) VISIBLE else GONE
    }

    /**
     * Events that arrive before show() or after clear() are dropped because no map exists at those
     * times.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        mapView?.onLifecycleEvent(event)
    }

}
