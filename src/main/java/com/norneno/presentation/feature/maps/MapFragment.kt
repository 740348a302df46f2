package com.norneno.presentation.feature.maps

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.geolocation.GeoAddress
import com.norneno.data.dto.geolocation.GeoCoordinates
import com.norneno.data.dto.locations.District
import com.norneno.data.pref.LocationPref
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.command.SearchAddressCommand
import com.norneno.presentation.feature.locations.LocationsFragment
import com.norneno.presentation.feature.main.activity.MainActivity
import com.norneno.presentation.feature.search.view.SearchLocationView
import p1.ResourceStrings
import p1.showDialog
import v1.addAction

/**
 * The map screen: the city's delivery districts on the map, and an address search. The address under the
 * map's centre (a found address, the user's position, a tap) picks the district whose area holds it; opened
 * from the location screen ([fromLocations]) the app then goes on to the menu, else back.
 */
class MapFragment : Fragment(R.layout.fragment_map) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val map = view.findViewById<GeoLocationView>(R.id.mapView)
        val search = view.findViewById<SearchLocationView>(R.id.mapSearch)
        // The map follows the view's lifecycle, not the fragment's.
        viewLifecycleOwner.lifecycle.addObserver(map)
        map.show(isVisibleMarker = true, isVisiblePolygons = true)
        map.setTitle(LocationPref.city?.name.orEmpty())
        // The first district that holds the address is taken; a null or empty list gives null,
        // which shows the no-district dialog.
        map.onAddressReturned = { _: GeoCoordinates, districts: List<District>? -> districts?.firstOrNull().let(::chooseDistrict) }
        map.selectDistrictListener = { district, _ -> chooseDistrict(district) }

        search.bindSearchView()
        val controller = (requireActivity() as MainActivity).controller()
        // Called on the search field's worker thread; the reply comes on the main thread.
        search.setTextListener { query ->
            val callback = BaseLoadCallback<List<GeoAddress>>()
            // Results that arrive after the view is gone are dropped.
            callback.setOnSuccess { if (getView() != null) search.showResults(query, it) }
            controller.execute(SearchAddressCommand(query), callback)
        }
        search.setSelectListener { address ->
            (address as GeoAddress).coordinates?.let { map.moveMapTo(it, ADDRESS_ZOOM) }
        }
        // The search bar is the screen's bar: closing it closes the screen.
        search.setExpandListener { expanded -> if (!expanded) ResourceStrings.getRouter().back() }
        // The screen opens with the search already expanded; collapsing it goes back.
        search.setExpanded(true)
    }

    private fun chooseDistrict(district: District?) {
        if (district == null) {
            requireContext().showDialog(R.string.location_no_district) { addAction {} }
            return
        }
        // A district replaces any pickup point: the location is one or the other.
        LocationPref.district = district
        LocationPref.pickup = null
        if (requireArguments().getBoolean(FROM_LOCATIONS)) {
            LocationsFragment.openMenu(requireActivity() as MainActivity)
        } else {
            ResourceStrings.getRouter().back()
        }
    }

    companion object {
        private const val FROM_LOCATIONS = "fromLocations"
        /**
         * Camera zoom for an address picked from the search.
         */
        private const val ADDRESS_ZOOM = 17f

        fun newInstance(fromLocations: Boolean) = MapFragment().apply { arguments = bundleOf(FROM_LOCATIONS to fromLocations) }
    }
}
