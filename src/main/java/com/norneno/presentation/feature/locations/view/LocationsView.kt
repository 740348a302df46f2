/*
 * A RelativeLayout that shows a searchable list of countries and their cities, tracks the country
 * and city the user picks against the pair stored in LocationPref, and writes the choice back.
 * Data comes in through setLocationsResponse, which matches the current selection against the new
 * lists and builds a fresh adapter. Adapter taps and autoSelectSingleCity reach the host only
 * through the city listener. restoreCity and saveSelection share the selection fields and cached
 * lists. Before any response arrives, saveSelection writes null lists.
 */
package com.norneno.presentation.feature.locations.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.NorneNo.Spb1000Obedov.R
import com.crashlytics.CrashlyticsManager
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.locations.Country
import com.norneno.data.dto.locations.LocationViewState
import com.norneno.data.dto.locations.PhoneFormat
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.LocationsResponse
import com.norneno.presentation.base.view.SearchView
import com.norneno.presentation.base.view.toolbar.FSToolbar
import keyboard.KeyboardHelper
import session.SessionCleaner
import m2.SearchToolbarItem
import extensions.bindView
import p1.ContextUtils.getAccentColor
import extensions.hide
import extensions.setVisible as show
import animation.RecyclerItemAnimator
import adapters.LocationsAdapter
import progress.ProgressView

class LocationsView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
): RelativeLayout(context, attrs, defStyleAttr), ProgressView {

  private val locationsError: View by bindView(R.id.locationsError)
  private val locationsToolbar: FSToolbar by bindView(R.id.locationsToolbar)
  private val locationsRecycler: RecyclerView by bindView(R.id.locationsRecycler)
  private val searchView: SearchView by bindView(R.id.locationsSearch)
  private val progressView: com.norneno.presentation.base.view.ProgressView by bindView(R.id.locationsProgress)
  private val refreshView: SwipeRefreshLayout by bindView(R.id.locationsRefresh)
  private var zoneListener: ((Country) -> Unit)? = null
  private var cityListener: ((City) -> Unit)? = null
  /**
   * savedCountry and savedCity are read once, when the view is built, and are never reassigned
   * here, so every later comparison is against that stored pair.
   */
  private var savedCountry = LocationPref.country
  private var savedCity = LocationPref.city
  /**
   * The state is FIRST_START when either stored value is missing; updateViewState never moves out
   * of it.
   */
  private var viewState = if (savedCountry != null && savedCity != null)
    LocationViewState.CHANGED_NOTHING
  else
    LocationViewState.FIRST_START
  private var selectedCountry = savedCountry
  private var selectedCity = savedCity
  /**
   * These lists hold the last response's data, filled by applyLocationData or restoreCity and
   * written to LocationPref by saveSelection.
   */
  private var countries: List<Country>? = null
  private var phoneFormats: List<PhoneFormat>? = null
  private var locationsResponse: LocationsResponse? = null
  private var adapter: LocationsAdapter? = null


  /**
   * Each read recomputes the state first, so it reflects the current selection.
   */
  val locationsViewState: LocationViewState
    get() {
      updateViewState()
      return viewState
    }

  /**
   * childCount counts attached row views, not adapter items, so this stays false until the
   * recycler has laid out rows.
   */
  fun hasLoadedItems() = locationsRecycler.childCount != 0

  fun hasSavedLocation(): Boolean {
    return savedCountry != null && savedCity != null
  }

  private fun notifyCityChosen(city: City) {
    cityListener?.invoke(city)
  }

  private fun resetSearch() {
    KeyboardHelper.hide()
    searchView.setExpanded(true)
  }

  /**
   * Keeps the selection only if it still exists in the new data: the country is matched by zone,
   * and the city by id within that matched country. Example: with zone 7 and city 12 selected, a
   * response with zone 7 but no city 12 keeps the new zone 7 object and sets the city to null. If
   * zone 7 is absent, both become null.
   */
  private fun applyLocationData(locationsResponse: LocationsResponse) {
    val data = locationsResponse.locationData
    val newCountries = data?.countries
    val newFormats = data?.phoneFormats
    selectedCountry = newCountries?.firstOrNull { it.zone == selectedCountry?.zone }
    LocationPref.countries = newCountries
    LocationPref.phoneFormats = newFormats
    countries = newCountries
    phoneFormats = newFormats
    selectedCity = selectedCountry?.cityList
      ?.firstOrNull { selectedCity != null && it.id == selectedCity?.id }
  }

  /**
   * A country difference takes precedence, so if both the country and the city differ the result
   * is CHANGED_COUNTY.
   */
  private fun updateViewState() {
    if (viewState == LocationViewState.FIRST_START)
      return

    viewState = if (savedCountry != selectedCountry) LocationViewState.CHANGED_COUNTY
    else if (savedCity != selectedCity) LocationViewState.CHANGED_CITY
    else LocationViewState.CHANGED_NOTHING
  }

  private fun clearSavedPhone() {
    try {
      UserPref.clearPhone()
      SessionCleaner.clear()
    } catch (e: NullPointerException) {
      CrashlyticsManager.logThrowable(e)
    }
  }

  private fun clearPhoneIfZoneChanged(newCountry: Country?) {
    val savedZoneId = LocationPref.getZone()
    // A null new country counts as a change unless the stored zone is also null.
    if (newCountry?.zone != savedZoneId) {
      clearSavedPhone()
    }
  }

  private fun setupSearchToolbar() {
    val searchItem = SearchToolbarItem().apply {
      setIcon(R.drawable.ic_action_search)
      setOnClick { resetSearch() }
    }

    locationsToolbar.addItem(searchItem)

    // Filtering always starts from the response's full country list, not from the rows currently
    // shown.
    searchView.onQueryTextChanged = { query ->
      adapter?.filter(locationsResponse?.locationData?.countries, query)
    }

    // Any expand or collapse resets the adapter to the full list, which drops the current filter.
    searchView.onExpandedChanged = { isExpanded ->
      adapter?.setItems(locationsResponse?.locationData?.countries)

      if (isExpanded) {
        locationsToolbar.hide()
      } else {
        locationsToolbar.show()
      }
    }
  }

  /**
   * Unlike locationsViewState, this ignores FIRST_START and only compares values.
   */
  fun hasLocationChanged() = savedCountry != selectedCountry || savedCity != selectedCity

  fun saveSelection() {
    // Runs before the new country is stored; when the zone differs from LocationPref.getZone(),
    // the saved phone and session are cleared.
    clearPhoneIfZoneChanged(selectedCountry)
    LocationPref.country = selectedCountry
    LocationPref.city = selectedCity
    // The district and pickup are cleared on every save, even when nothing changed.
    LocationPref.district = null
    LocationPref.pickup = null
    // These lists are those of the last response, as applyLocationData and restoreCity keep them.
    LocationPref.countries = countries
    LocationPref.phoneFormats = phoneFormats
  }

  fun showLocationsList() {
    locationsError.hide()
    locationsRecycler.show()
  }

  fun setRefreshListener(listener: () -> Unit) {
    refreshView.setOnRefreshListener { listener() }
  }

  fun showLocationsError() {
    locationsError.show()
    locationsRecycler.hide()
  }

  override fun hideProgress() {
    // Either indicator may be showing, so both the swipe spinner and the central progress are
    // ended.
    if (refreshView.isRefreshing)
      refreshView.isRefreshing = false

    progressView.hideProgress()
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    refreshView.setColorSchemeColors(getAccentColor(context))
    setupSearchToolbar()
  }

  // If there is only one country with a single city, that city is chosen automatically
  fun autoSelectSingleCity(locationResult: LocationsResponse) {
    // Each missing level ends the call without doing anything.
    val locationData = locationResult.locationData ?: return
    val countries = locationData.countries ?: return
    val country = countries.firstOrNull() ?: return
    val cityList = country.cityList

    // Example: one country whose only city is A, so A goes to the city listener 300 ms later on
    // the main thread; two countries, or two cities, do nothing.
    if (countries.size == 1 && cityList != null && cityList.size == 1) {
      Handler(Looper.getMainLooper()).postDelayed(
        { notifyCityChosen(cityList.first()) },
        300,
      )
    }
  }

  fun setCityListener(listener: (City) -> Unit) {
    cityListener = listener
  }

  override fun showProgress() {
    // The central progress shows only when no pull-to-refresh is in progress, so two spinners
    // never show together.
    if (!refreshView.isRefreshing)
      progressView.showProgress()
  }

  fun setZoneListener(listener: (Country) -> Unit) {
    zoneListener = listener
  }

  /**
   * Searches every country with equals, so if the city appears in several, the last match wins.
   * With no match the selection is unchanged, and before any response the lists become null.
   */
  fun restoreCity(city: City) {
    val data = locationsResponse?.locationData
    val newCountries = data?.countries
    val newFormats = data?.phoneFormats

    newCountries?.forEach { country: Country ->
      val foundCity = country.cityList?.firstOrNull { it == city }
      if (foundCity != null) {
        selectedCountry = country
        selectedCity = foundCity
      }
    }
    countries = newCountries
    phoneFormats = newFormats
  }

  fun setLocationsResponse(locationsResponse: LocationsResponse) {
    // The response is stored and the selection matched before the adapter is built, so search
    // callbacks and restoreCity use this same response.
    this.locationsResponse = locationsResponse
    applyLocationData(locationsResponse)
    adapter = LocationsAdapter(context) { notifyCityChosen(it) }
    adapter?.setItems(locationsResponse.locationData?.countries)
    locationsRecycler.adapter = adapter
    locationsRecycler.layoutManager = LinearLayoutManager(context)
    locationsRecycler.smoothScrollToPosition(0)
    locationsRecycler.itemAnimator = RecyclerItemAnimator()
  }
}
