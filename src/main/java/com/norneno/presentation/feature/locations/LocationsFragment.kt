package com.norneno.presentation.feature.locations

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.BaseBranch
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.locations.District
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.data.pref.LocationPref
import com.norneno.data.ws.response.LocationsResponse
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.command.GetLocationsCommand
import com.norneno.presentation.base.view.PickupDeliverySwitcherView
import com.norneno.presentation.base.view.PickupDeliverySwitcherView.SwitcherTarget
import com.norneno.presentation.feature.locations.view.LocationListView
import com.norneno.presentation.feature.locations.view.LocationsView
import com.norneno.presentation.feature.main.activity.MainActivity
import com.norneno.presentation.feature.pickup.view.BranchAddressMapView
import com.norneno.presentation.feature.pickup.view.PickupAddressPersonalView
import extensions.setVisible
import z3.BackPressConsumer

/**
 * The location screen: the countries and their cities (LocationsView); once a city is chosen, its delivery
 * district (LocationListView) or, for pickup, its pickup point (list or map). Then the app goes on to the menu.
 */
class LocationsFragment : Fragment(R.layout.fragment_locations), BackPressConsumer {

    /**
     * Each view is looked up on every access through requireView(), so none is held across view
     * recreation, and any access without a view throws.
     */
    private val locationsView get() = requireView().findViewById<LocationsView>(R.id.locationsView)
    private val branches get() = requireView().findViewById<View>(R.id.locationsBranches)
    private val districts get() = requireView().findViewById<LocationListView>(R.id.locationsDistricts)
    private val pickups get() = requireView().findViewById<PickupAddressPersonalView>(R.id.locationsPickups)
    /**
     * Nullable because the map exists only while showPickupMap has added it; consumeBack uses this
     * to tell whether the map is open.
     */
    private val pickupMap get() = requireView().findViewById<BranchAddressMapView?>(R.id.locationsPickupMap)
    private val switcher get() = requireView().findViewById<PickupDeliverySwitcherView>(R.id.locationsSwitcher)

    /**
     * Held by the fragment rather than its view, so it outlives the view when the map screen
     * returns here; it is not saved in the state bundle.
     */
    private var cityChosen = false

    /** What the order form's switcher opened the screen at: the chosen city's pickup points or its districts. */
    private val target get() = arguments?.getString(TARGET)?.let(SwitcherTarget::valueOf)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        locationsView.setRefreshListener(::loadLocations)
        locationsView.setCityListener(::chooseCity)
        districts.bindSearch()
        districts.setSelectListener { chooseBranch(it as District) }
        pickups.selectAddressListener = ::chooseBranch
        pickups.setOnButtonClickListener { showPickupMap() }
        // The switcher's tab picks the pickup list or the districts; its second argument is not
        // used.
        switcher.openListener = { target, _ ->
            showBranchList(target == SwitcherTarget.PICKUPS)
        }
        // The locations load even when the branches show at once, so going back to the cities
        // finds the list filled.
        loadLocations()
        // back from the map screen: the city is chosen already
        if (cityChosen) showBranches()
        else if (target != null && LocationPref.city != null) {
            cityChosen = true
            showBranches(target == SwitcherTarget.PICKUPS)
        }
    }

    private fun loadLocations() {
        locationsView.showProgress()
        val callback = BaseLoadCallback<LocationsResponse>()
        callback.setOnSuccess {
            // The reply can come after the view is gone; then nothing is touched.
            if (view == null) return@setOnSuccess
            locationsView.hideProgress()
            locationsView.setLocationsResponse(it)
            locationsView.showLocationsList()
            locationsView.autoSelectSingleCity(it)
        }
        callback.setOnError {
            if (view == null) return@setOnError
            locationsView.hideProgress()
            locationsView.showLocationsError()
        }
        (requireActivity() as MainActivity).controller().execute(GetLocationsCommand(), callback)
    }

    /** Saves the city (with its country), then asks for the district or pickup point. */
    private fun chooseCity(city: City) {
        // A city picked after the view is gone is ignored.
        if (view == null) return
        locationsView.restoreCity(city)
        locationsView.saveSelection()
        cityChosen = true
        showBranches()
    }

    /**
     * By default the pickup list shows when the location is pickup-only, otherwise the districts.
     */
    private fun showBranches(pickup: Boolean = LocationPref.isOnlyPickupMode()) {
        locationsView.setVisible(false)
        branches.setVisible(true)
        switcher.initialize()
        showBranchList(pickup)
    }

    private fun showBranchList(pickup: Boolean) {
        // With no saved city, the lists and switcher stay as they are.
        val city = LocationPref.city ?: return
        switcher.showMode(pickup)
        districts.setVisible(!pickup)
        pickups.setVisible(pickup)
        districts.setItems(city.districts.orEmpty())
        // The map button shows only when at least one district has an area to draw.
        districts.setGoToMapVisible(city.districts.orEmpty().any { it.area != null })
        pickups.filterAddresses(city.pickupAddresses.orEmpty())
    }

    /** The pickup points on the map, made now: the map reads the chosen city when it is made. */
    private fun showPickupMap() {
        // The id lets pickupMap find the view again; its map follows the view's lifecycle until
        // consumeBack detaches it.
        val map = BranchAddressMapView(requireContext()).apply { id = R.id.locationsPickupMap }
        (requireView() as ViewGroup).addView(map)
        viewLifecycleOwner.lifecycle.addObserver(map.mapView)
        map.selectAddressListener = ::chooseBranch
        map.applyMode(showPickups = true, showDistricts = false)
    }

    /** Back goes from the pickup map to the list, and from the districts and pickup points to the cities. */
    override fun consumeBack(): Boolean {
        // With no view, back is left to the host.
        if (view == null) return false
        val map = pickupMap
        when {
            map != null -> {
                viewLifecycleOwner.lifecycle.removeObserver(map.mapView)
                (requireView() as ViewGroup).removeView(map)
            }
            // Clearing cityChosen makes the next view creation start at the cities again.
            cityChosen -> {
                cityChosen = false
                branches.setVisible(false)
                locationsView.setVisible(true)
            }
            else -> return false
        }
        return true
    }

    private fun chooseBranch(branch: BaseBranch) {
        // Exactly one of the two is set by the branch's type; the other is cleared.
        LocationPref.district = branch as? District
        LocationPref.pickup = branch as? PickupAddress
        openMenu(requireActivity() as MainActivity)
    }

    companion object {
        private const val TARGET = "target"

        /**
         * The target is stored by name; reading it back with valueOf throws on a name the enum
         * lacks.
         */
        fun newInstance(target: SwitcherTarget? = null) = LocationsFragment().apply { arguments = bundleOf(TARGET to target?.name) }

        /** With the location chosen: the settings, the side menu and the data of its branch, and the menu. */
        fun openMenu(activity: MainActivity) {
            activity.startDataLoading()
            activity.showMenuType(MenuTypeItem.MENU)
        }
    }
}
