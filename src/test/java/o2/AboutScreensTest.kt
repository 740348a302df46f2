/*
 * Tests the about, about-the-app, "more", vacancies, developer settings and side menu screens of
 * MainActivity. open serves the text, locates, accepts the privacy flag and starts the activity
 * before each test. Most tests then use show to switch the menu type and wait for a known text.
 * show finds a view by its exact text. tap climbs to the nearest ancestor with a click listener,
 * and started reads the intent that a tap launched. Some tests call start again, or serve again
 * before start, to check state kept in preferences.
 */
package o2

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.NorneNo.Spb1000Obedov.R
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.gson.Gson
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.settings.Template
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.PolicyPref
import com.norneno.data.pref.SettingsPref
import com.norneno.presentation.base.view.titlelist.TitleListView
import com.norneno.presentation.feature.main.activity.MainActivity
import f4.BottomMenuItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testing.AppTest

/** About, about the app, the "more" list, vacancies and developer settings, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp")
class AboutScreensTest : AppTest() {

    private lateinit var activity: MainActivity

    /**
     * The steps must run in this order so the activity starts with the served data, a location and
     * privacy accepted.
     */
    @Before
    fun open() {
        serve()
        locate()
        PolicyPref.privacyAccept = true
        activity = start().get()
    }

    private fun screen() = activity.getCurrentFragment()!!.requireView()

    /** Opens [type] and waits for [text] on its screen. */
    private fun show(type: MenuTypeItem, text: String): View {
        activity.showMenuType(type)
        // The safe calls cover the moment while the fragment or its view does not exist yet.
        // Comparing with true turns null into false, so polling goes on.
        idleUntil { activity.getCurrentFragment()?.view?.let { text in texts(it) } == true }
        return screen()
    }

    /** The view that holds [text] and takes taps. */
    private fun tap(root: View, text: String) {
        // Climbs from the matching TextView through its parents to the first one with a click
        // listener. For example, a label inside a clickable row makes the row get the click.
        var view: View = root.findViewWithText(text)
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    private fun View.findViewWithText(text: String): View =
        if (this is TextView && this.text.toString() == text) this
        else (this as ViewGroup).let { group -> (0 until group.childCount).firstNotNullOf { runCatching { group.getChildAt(it).findViewWithText(text) }.getOrNull() } }

    /**
     * Each call takes the next launched intent, so every tap is followed by exactly one read.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun aboutShowsThePhoneThePickupPointsAndTheHoursAndAPointOpensItsRoute() {
        // The city is set before the screen opens. It has one pickup address at latitude 50.01 and
        // longitude 30.02.
        LocationPref.city = Gson().fromJson(
            """{"id":1,"name":"Springfield","districts":[{"id":11,"branchId":1,"name":"Centre"}],
            "pickupAddresses":[{"id":21,"branchId":2,"name":"Market Hall","address":"1 Market Square","coordinates":{"latitude":50.01,"longitude":30.02}}]}""",
            City::class.java
        )
        val about = show(MenuTypeItem.ABOUT, "Market Hall")
        assertTrue(texts(about).toString(), texts(about).containsAll(listOf("+15550102030", "1 Market Square", "Working hours",
            "Monday", "10:00 - 22:00", "Friday", "10:00 - 23:30", "Saturday", "Around the clock", "Sunday", "Day off")))
        assertTrue(about.findViewById<View>(R.id.aboutMap).isShown)
        screenshot(activity.window.decorView, "screens/about.png")

        tap(about, "Market Hall")
        val route = started()
        assertEquals(Intent.ACTION_VIEW, route.action)
        // The route starts "geo:50.0" from latitude 50.01. The label is URL-encoded, so spaces
        // become %20 and the comma becomes %2C.
        assertTrue(route.dataString, route.dataString!!.startsWith("geo:50.0") && "(Market%20Hall%2C%201%20Market%20Square" in route.dataString!!)
        tap(about, "+15550102030")
        assertEquals("tel:+15550102030", started().dataString)
    }

    @Test
    fun aboutTheAppListsTheDocumentsAndSupportGetsAnEmailWithTheDeviceDetails() {
        val aboutApp = show(MenuTypeItem.ABOUT_APP, "Privacy policy")
        assertTrue(texts(aboutApp).toString(), texts(aboutApp).containsAll(listOf("Requisites", "Company", "Springfield Kitchen Ltd",
            "Documents", "Terms of sale", "Write to support", "v8.0.8")))
        screenshot(activity.window.decorView, "screens/about_app.png")

        tap(aboutApp, "Terms of sale")
        assertEquals("https://shop.example/offer", started().dataString)
        tap(aboutApp, "Write to support")
        val email = started()
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:support@shop.example", email.dataString)
        val details = email.getStringExtra(Intent.EXTRA_TEXT)!!
        // The support email text must include the device details heading and labels, and branch
        // and chain ids of 1.
        assertTrue(details, listOf("Device details", "Android: ", "Device UUID: ", "Branch ID: 1", "Chain ID: 1").all { it in details })
    }

    @Test
    fun theBarsMoreListOpensTheAboutScreen() {
        // The bottom bar item's view id is the enum's ordinal, so BottomMenuItem.ADDITIONAL is
        // found by its ordinal.
        idleUntil { activity.findViewById<View>(BottomMenuItem.ADDITIONAL.ordinal)?.isShown == true }
        activity.findViewById<View>(BottomMenuItem.ADDITIONAL.ordinal).performClick()
        idleUntil { activity.getCurrentFragment() is r2.AdditionalFragment && "About us" in texts(screen()) }
        assertTrue(texts(screen()).toString(), texts(screen()).containsAll(listOf("Notifications", "Vacancies", "About the app")))
        screenshot(activity.window.decorView, "screens/more.png")

        // "About us" on the more list must lead to AboutFragment, shown by the phone number
        // appearing.
        tap(screen(), "About us")
        idleUntil { activity.getCurrentFragment() is AboutFragment && "+15550102030" in texts(screen()) }
    }

    @Test
    fun vacanciesShowTheStandInsJobsField() {
        val vacancies = show(MenuTypeItem.VACANCIES, "Courier")
        assertTrue(texts(vacancies).toString(), texts(vacancies).containsAll(listOf("Cook", "From 1800 a month", "Vacancy salary",
            "More deliveries in Riverside", "Bike and uniform provided")))
        screenshot(activity.window.decorView, "screens/vacancies.png")
    }

    @Test
    fun developerSettingsSaveTheTestServerRow() {
        val settings = show(MenuTypeItem.DEVELOPER_SETTINGS, "Test server")
        screenshot(activity.window.decorView, "screens/developer_settings.png")
        tap(settings, "Test server")
        // Tapping the row must store the flag in SettingsPref at once.
        assertTrue(SettingsPref.isTestServer())

        activity.showMenuType(MenuTypeItem.MENU)
        val again = show(MenuTypeItem.DEVELOPER_SETTINGS, "Test server")
        // After leaving and opening the screen again, the row is read back as checked.
        assertTrue(again.findViewById<TitleListView>(R.id.dev_settings_list).isItemCheckedValue(TextDataModelName.DEVELOPER_TEST_SERVER))
    }

    @Test
    fun aDeveloperTemplateSurvivesReopeningAndChangesTheShellAndResetRestoresTheServers() {
        val settings = show(MenuTypeItem.DEVELOPER_SETTINGS, "Test server").findViewById<TitleListView>(R.id.dev_settings_list)
        // Selects SIDE_MENU by its ordinal in the template input of the settings list.
        settings.inputViews.entries.first { it.key.modelName == TextDataModelName.DEVELOPER_SETTINGS_TEMPLATE }.value
            .selectItem(Template.SIDE_MENU.ordinal, true)
        // Records the settings request count before restarting, so the wait below can tell that a
        // new settings request was made.
        val loaded = requests("settings")
        activity = start().get()
        idleUntil { activity.getCurrentFragment() is j4.MenuFragment && requests("settings") > loaded }
        // With the SIDE_MENU template kept after a restart, the bottom bar is GONE.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.main_activity_bottom_bar).visibility)

        show(MenuTypeItem.DEVELOPER_SETTINGS, "Test server").findViewById<View>(R.id.dev_settings_reset).performClick()
        activity = start().get()
        // After reset and a restart, the bottom bar is visible again and the stored template is
        // MENU_BOTTOM.
        idleUntil { activity.findViewById<View>(R.id.main_activity_bottom_bar).visibility == View.VISIBLE }
        assertEquals(Template.MENU_BOTTOM, SettingsPref.getTemplate())
    }

    @Test
    fun theSideMenusSocialsRowShowsTheChainsLinksAndATapOpensOne() {
        // serve is called again before start. The edit adds a socialNetwork object with two links
        // after the cart entry and switches the template to SIDE_MENU.
        serve { it.replace("\"cart\": {\"leadTime\": true}", "\"cart\": {\"leadTime\": true}, \"socialNetwork\": {\"links\": " +
            "{\"Instagram\": \"https://instagram.example/kitchen\", \"Facebook\": \"https://facebook.example/kitchen\"}}").replace("MENU_BOTTOM", "SIDE_MENU") }
        activity = start().get()
        // The drawer is opened without animation, so its rows can be read straight away.
        activity.findViewById<DrawerLayout>(R.id.main_activity_view).openDrawer(GravityCompat.START, false)
        val menu = activity.findViewById<ViewGroup>(R.id.recycler_view_left_drawer)
        // The two link names are joined by three spaces in one title.
        idleUntil { "Instagram   Facebook" in texts(menu) }
        screenshot(activity.window.decorView, "screens/side_menu.png")
        val links = (0 until menu.childCount).map { menu.getChildAt(it).findViewById<TextView>(R.id.left_menu_title) }.first { it.text.startsWith("Instagram") }
        (links.text as Spanned).getSpans(0, links.text.length, ClickableSpan::class.java)[1].onClick(links)
        assertEquals("https://facebook.example/kitchen", started().dataString)
    }
}
