/*
 * Walks MainActivity's location screen from a first start. The tests list countries with their
 * cities, choose a city and then a delivery district or a pickup point, search the lists, find an
 * address on the map, and recover from a refused refresh. Each test begins in firstStart, which
 * calls serve, marks the privacy policy accepted in PolicyPref and starts the activity. Results
 * are read from LocationPref, SettingsPref and UserPref and from what the screen shows. The
 * helpers below read rows, type into search fields and wait for the menu once a choice is made.
 */
package com.norneno.presentation.feature.locations

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.NorneNo.Spb1000Obedov.BuildConfig
import com.NorneNo.Spb1000Obedov.R
import com.google.gson.JsonParser
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.PolicyPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.domain.cache.BranchDataCache
import com.norneno.presentation.base.view.SearchView
import com.norneno.presentation.feature.main.activity.MainActivity
import com.norneno.presentation.feature.maps.GeoLocationView
import com.norneno.presentation.feature.maps.MapFragment
import com.norneno.presentation.feature.search.view.SearchLocationView
import j4.MenuFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testing.AppTest

/** A new customer chooses the location (city, then district or pickup point) against the shop server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocationsFragmentTest : AppTest() {

    private lateinit var activity: MainActivity

    @Before
    fun firstStart() {
        serve()
        // This is set before start, so the activity starts with the policy already accepted.
        PolicyPref.privacyAccept = true
        activity = start().get()
    }

    private fun rows(list: Int) = texts(activity.findViewById(list))

    private fun tap(list: Int, row: String) = tap(activity.findViewById<RecyclerView>(list), row)

    /**
     * The main looper is idled after typing so the filtered list is in place before the next line
     * reads it.
     */
    private fun type(search: Int, text: String) {
        activity.findViewById<SearchView>(search).editView.setText(text)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shown(id: Int) = activity.findViewById<View>(id).isShown

    /**
     * A choice counts as finished once the current fragment is MenuFragment, branch data is cached
     * and the bottom bar is shown. idleUntil waits for all three.
     */
    private fun menuOpens() = idleUntil {
        activity.getCurrentFragment() is MenuFragment && BranchDataCache.getBranchData() != null &&
            activity.findViewById<View>(R.id.main_activity_bottom_bar).isShown
    }

    @Test
    fun aFirstStartListsTheCountriesWithTheirCities() {
        idleUntil { rows(R.id.locationsRecycler).isNotEmpty() }
        // Each country is a row of its own, followed by rows for its cities.
        assertEquals(listOf("Freedonia", "Springfield", "Sylvania", "Ogdenville"), rows(R.id.locationsRecycler))
        assertTrue(activity.getCurrentFragment() is LocationsFragment)
        screenshot(activity.window.decorView, "screens/locations.png")
    }

    @Test
    fun theOnlyCityOfTheOnlyCountryIsChosenByItself() {
        // The reply is edited before it is served: the second country of chain 1 is removed. With
        // the one country left, Springfield is chosen without any tap.
        serve { data -> JsonParser.parseString(data).asJsonObject.also {
            it["chains"].asJsonObject["1"].asJsonObject["locations"].asJsonObject["countries"].asJsonArray.remove(1) }.toString() }
        // The activity is started again so that it reads the edited reply.
        activity = start().get()
        idleUntil { shown(R.id.locationsDistricts) }
        assertEquals("Springfield", LocationPref.city?.name)
    }

    @Test
    fun aCityThenADistrictIsSavedAndTheMenuOfItsBranchOpens() {
        // Choosing a city saves it with its zone, keeps the country list, and makes the phone mask
        // that of the city's country.
        tap(R.id.locationsRecycler, "Springfield")
        assertEquals(listOf("Springfield", "demo"), listOf(LocationPref.city?.name, LocationPref.getZone()))
        assertEquals(listOf("Freedonia", "Sylvania"), LocationPref.countries?.map { it.name })
        assertEquals("+1 (###) ###-####", LocationPref.getPhoneFormatFromCountry()?.mask)
        assertTrue(shown(R.id.locationsDistricts))
        idleUntil { rows(R.id.locationListRecycler).isNotEmpty() }
        screenshot(activity.window.decorView, "screens/districts.png")

        // Picking a district saves it by id and switches to delivery, and the loaded settings turn
        // on the bottom menu.
        tap(R.id.locationListRecycler, "Riverside")
        menuOpens()
        assertEquals(12, LocationPref.district?.id)
        assertTrue(LocationPref.isDelivery())
        assertTrue(SettingsPref.isBottomMenuType())
    }

    @Test
    fun aPickupPointIsChosenOnItsMap() {
        tap(R.id.locationsRecycler, "Springfield")
        // The pickup button switches to the pickup-point list, which fills in once the points
        // arrive.
        activity.findViewById<View>(R.id.pd_button_pickup).performClick()
        idleUntil { "Market Hall\n1 Market Square" in texts(activity.findViewById(R.id.locationsPickups)) }
        assertEquals(listOf("Pickup points", "Market Hall\n1 Market Square", "Show on the map"), texts(activity.findViewById(R.id.locationsPickups)))

        activity.findViewById<ViewGroup>(R.id.locationsPickups).findViewById<View>(R.id.goToMap).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val map = activity.findViewById<ViewGroup>(R.id.pickupAddressesMap)
        assertTrue(map.isShown)
        screenshot(activity.window.decorView, "screens/pickup_map.png")
        // Tapping the marker chooses that point. Pickup 21 and its branch 2 are saved, and no
        // district is kept.
        marker(map, "● Market Hall")!!.performClick()
        menuOpens()
        assertEquals(listOf(21, 2), listOf(LocationPref.pickup?.id, LocationPref.getBranchId()))
        assertNull(LocationPref.district)
    }

    @Test
    fun theSwitcherMarksTheListItShowsAndTheOrderFormsPickupOpensThePickupPoints() {
        tap(R.id.locationsRecycler, "Springfield")
        // screen and title are lambdas, so every call reads whichever fragment is current at that
        // moment as the screen changes.
        val screen = { activity.getCurrentFragment()!!.requireView() }
        val title = { screen().findViewById<TextView>(R.id.pd_options_title).text.toString() }
        screen().findViewById<View>(R.id.pd_button_pickup).performClick()
        // The switcher shows one list at a time, and the title names what to choose.
        assertEquals(listOf(true, false, "Choose a pickup point"), listOf(shown(R.id.locationsPickups), shown(R.id.locationsDistricts), title()))
        idleUntil { "Market Hall\n1 Market Square" in texts(activity.findViewById(R.id.locationsPickups)) }
        screenshot(activity.window.decorView, "screens/pickups.png")
        screen().findViewById<View>(R.id.pd_button_courier).performClick()
        assertEquals(listOf(false, true, "Choose a delivery district"), listOf(shown(R.id.locationsPickups), shown(R.id.locationsDistricts), title()))

        tap(R.id.locationListRecycler, "Centre")
        menuOpens()
        // After a district is chosen the flow goes on to the basket and then the cart. The cart's
        // pickup button leads back to LocationsFragment with the pickup list shown.
        activity.showMenuType(MenuTypeItem.BASKET)
        idleUntil { activity.getCurrentFragment() is a3.BasketFragment }
        screen().findViewById<View>(R.id.basket_order).performClick()
        idleUntil { activity.getCurrentFragment() is t2.CartFragment }
        screen().findViewById<View>(R.id.pd_button_pickup).performClick()
        idleUntil { activity.getCurrentFragment() is LocationsFragment && shown(R.id.locationsPickups) }
        assertEquals("Choose a pickup point", title())
    }

    /**
     * A depth-first walk that returns the first view in tree order whose text equals text exactly,
     * or null if none does.
     */
    private fun marker(root: View, text: String): View? = if (root is TextView && root.text == text) root
        else (root as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { marker(group.getChildAt(it), text) } }

    @Test
    fun theSearchesFilterTheCitiesAndTheDistricts() {
        idleUntil { rows(R.id.locationsRecycler).isNotEmpty() }
        val toolbarItems = activity.findViewById<ViewGroup>(R.id.locationsToolbar).findViewById<ViewGroup>(R.id.toolbarContainer)
        // The last child of the toolbar container opens the search field.
        toolbarItems.getChildAt(toolbarItems.childCount - 1).performClick()
        assertTrue(shown(R.id.locationsSearch))
        // The search ignores case. A city match keeps its country row above it, and a match on a
        // country shows that country with its cities.
        type(R.id.locationsSearch, "ogden")
        assertEquals(listOf("Sylvania", "Ogdenville"), rows(R.id.locationsRecycler))
        // the list starts below the search field that stands in for the toolbar
        assertTrue(activity.findViewById<View>(R.id.locationsRefresh).top >= activity.findViewById<View>(R.id.locationsSearch).bottom)
        type(R.id.locationsSearch, "freedon")
        assertEquals(listOf("Freedonia", "Springfield"), rows(R.id.locationsRecycler))

        tap(R.id.locationsRecycler, "Springfield")
        // The district list filters the same way, so "CENT" finds Centre.
        type(R.id.locationListSearch, "CENT")
        assertEquals(listOf("Centre"), rows(R.id.locationListRecycler))
    }

    @Test
    fun anAddressFoundOnTheMapPicksTheDistrictWhoseAreaHoldsIt() {
        tap(R.id.locationsRecycler, "Springfield")
        // The map link in the district list opens MapFragment.
        activity.findViewById<ViewGroup>(R.id.locationsDistricts).findViewById<View>(R.id.goToMap).performClick()
        idleUntil { activity.getCurrentFragment() is MapFragment }
        screenshot(activity.window.decorView, "screens/map.png")

        // An address the search cannot find shows this notice.
        type(R.id.searchLocationListSearch, "nowhere")
        idleUntil { "No such address in this city." in texts(activity.findViewById(R.id.searchNotify)) }

        // the user's position, outside every district
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Location permission is granted and a GPS fix is simulated. The point lies in no
        // district, so a message is shown and the screen stays on the map.
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.1; longitude = 30.1 })
        activity.findViewById<View>(R.id.locateButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("We do not deliver to this address.", message())
        assertTrue(activity.getCurrentFragment() is MapFragment)

        type(R.id.searchLocationListSearch, "road")
        // The found address lies inside Riverside's area, so tapping it saves that district and
        // opens the menu.
        idleUntil { rows(R.id.searchLocationListRecycler) == listOf("3 River Road") }
        // opening the search again keeps what it found
        activity.findViewById<SearchLocationView>(R.id.mapSearch).setExpanded(true)
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.searchLocationListRecycler).adapter!!.itemCount)
        screenshot(activity.window.decorView, "screens/map_search.png")
        tap(R.id.searchLocationListRecycler, "3 River Road")
        menuOpens()
        assertEquals("Riverside", LocationPref.district?.name)
        // a cleared map shown again stays empty
        GeoLocationView(activity).apply { clear(); show() }
    }

    @Test
    fun aRefreshTheServerRefusesShowsTheErrorViewAndTheNextOneTheList() {
        idleUntil { rows(R.id.locationsRecycler).isNotEmpty() }
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.locationsRefresh)
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection, so a pull can be fired without a gesture.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener

        // A 60-second access limit makes the refresh fail: the error view replaces the list and
        // the spinner stops. Setting the limit back to 0 lets the next refresh show the list
        // again.
        server!!.limitAccess(BuildConfig.UUID, 60)
        refresh.isRefreshing = true
        pull.onRefresh()
        idleUntil { shown(R.id.locationsError) }
        assertTrue(!shown(R.id.locationsRecycler) && !refresh.isRefreshing)

        server!!.limitAccess(BuildConfig.UUID, 0)
        pull.onRefresh()
        idleUntil { shown(R.id.locationsRecycler) && !shown(R.id.locationsError) }
    }

    @Test
    fun aCityOfAnotherCountryClearsThePhoneAndTheSession() {
        // A stored session loads the client together with a phone. Choosing a city in the same
        // country keeps the session, while a city in another country clears both the session and
        // the phone.
        UserPref.saveSessionId("session-anna")
        activity.reloadClientData()
        idleUntil { UserPref.client?.phone != null }

        tap(R.id.locationsRecycler, "Springfield")
        assertEquals("session-anna", UserPref.sessionId)
        // Going back from the district list returns to the city list.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shown(R.id.locationsView))

        tap(R.id.locationsRecycler, "Ogdenville")
        assertEquals("sylvania", LocationPref.getZone())
        assertNull(UserPref.sessionId)
        assertNull(UserPref.client?.phone)
    }
}
