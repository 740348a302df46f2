/*
 * Drives MainActivity through Robolectric against a served shop configuration and checks how the
 * shell reacts to stored preferences and to the served template. Each test sets prefs such as
 * PolicyPref, the location or a session, then calls start() and waits with idleUntil for loads to
 * finish before it asserts on fragments, views, dialogs or counted server requests. Tests that
 * change the template call serve again with a text replacement, then reloadData on the running
 * activity. Dialogs are read through ShadowDialog, and an unchanged latest dialog shows that no
 * new one appeared.
 */
package com.norneno.presentation.feature.main.activity

import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import b4.MenuAdapter
import com.NorneNo.Spb1000Obedov.R
import com.google.gson.Gson
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.FoodParameter
import com.norneno.data.pref.BasketPref
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.PolicyPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.ThemePref
import com.norneno.data.pref.UserPref
import com.norneno.domain.App
import com.norneno.domain.cache.BranchDataCache
import com.norneno.presentation.feature.locations.LocationsFragment
import com.norneno.presentation.feature.main.view.navBar.BottomNavigationBar
import j4.MenuFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import push.sdk.PushMessaging
import q3.OrderHistoryFragment
import testing.AppTest
import java.time.Duration

/** The app's shell as it starts, against the shop server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    /**
     * Reads the drawer titles straight from the adapter, so every item counts in order whether or
     * not its row is laid out; the cast fails if the adapter is not a MenuAdapter.
     */
    private fun MainActivity.leftMenu() =
        (findViewById<RecyclerView>(R.id.recycler_view_left_drawer).adapter as MenuAdapter).items().map { it.title }

    /**
     * Builds a basket line for food id 10 with parameter 1 from minimal JSON through Gson, so only
     * the fields named there are set; count is the quantity.
     */
    private fun item(count: Int) = CartItem(Gson().fromJson("""{"id":10,"name":"Borscht"}""", Food::class.java), FoodParameter(parameterId = 1), count)

    @Test
    fun withoutALocationOrWithABranchTheServerLostTheLocationScreenIsChosen() {
        // With no location stored, the first screen is the location picker, and the shell hides
        // the bottom bar and locks the drawer shut.
        val activity = start().get()
        assertTrue(activity.getCurrentFragment() is LocationsFragment)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.main_activity_bottom_bar).visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.findViewById<DrawerLayout>(R.id.main_activity_view).getDrawerLockMode(GravityCompat.START))

        // Branch 99 has to be missing from the served data: the stored location then no longer
        // resolves, so the app returns to the location screen and shows a dialog saying why.
        serve()
        PolicyPref.privacyAccept = true
        locate(branch = 99)
        val lost = start().get()
        idleUntil { lost.getCurrentFragment() is LocationsFragment }
        assertTrue("No branch serves the chosen district." in ShadowDialog.getShownDialogs().map { message(it) })
    }

    @Test
    fun theShellFollowsTheTemplateWithTheSideMenuOfTheSettingsAndTheClientsName() {
        // Swapping the menu type in the served template text puts the shell in side-menu mode, so
        // the bottom bar must stay hidden.
        serve { it.replace("MENU_BOTTOM", "SIDE_MENU") }
        locate()
        UserPref.saveSessionId("session-anna")
        PolicyPref.privacyAccept = true
        val activity = start().get()
        // Both conditions are awaited because the client name and the branch data arrive by
        // separate loads, and the assertions below read both.
        idleUntil { "Anna" in activity.leftMenu() && BranchDataCache.getBranchData() != null }
        assertEquals(listOf("", "Anna", "Springfield", "Menu", "Sales", "Basket", "Order history", "Reviews", "Support chat",
            "Notifications", "About us", "Vacancies", "About the app"), activity.leftMenu())
        assertTrue(activity.getCurrentFragment() is MenuFragment)
        val bar = activity.findViewById<BottomNavigationBar>(R.id.main_activity_bottom_bar)
        assertEquals(View.GONE, bar.visibility)
        assertEquals(listOf("Borscht", "Pelmeni", "Margherita", "Kvass", "Lemonade"), BranchDataCache.getBranchData()!!.getItems(true)!!.map { it.name })

        // Serving the unchanged template and reloading switches the same activity to the bottom
        // menu without a restart: five tabs with the first checked, and the drawer still locked.
        serve()
        activity.reloadData()
        idleUntil { SettingsPref.isBottomMenuType() && bar.visibility == View.VISIBLE }
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.findViewById<DrawerLayout>(R.id.main_activity_view).getDrawerLockMode(GravityCompat.START))
        assertEquals(listOf("Menu", "Sales", "Basket", "Profile", "More"), (0 until bar.menu.size()).map { bar.menu.getItem(it).title.toString() })
        assertTrue(bar.menu.getItem(0).isChecked)
    }

    @Test
    fun aNewerVersionShowsTheUpdateDialogOnceADay() {
        signIn()
        start()
        idleUntil { message() == "Version 1.1 of the app is out. Please update." }
        val update = ShadowDialog.getLatestDialog()
        // The negative button only dismisses; the stored show time is what holds back the next
        // dialog.
        press(update, DialogInterface.BUTTON_NEGATIVE)

        val again = start().get()
        // Settings are fetched on every start, so a second settings request proves the second
        // start finished; one version request and the same latest dialog show the check was
        // skipped within the day.
        idleUntil { requests("settings") == 2 }
        assertEquals(1, requests("version"))
        assertSame(update, ShadowDialog.getLatestDialog())

        // Moving the stored time back 25 hours puts it past a one-day gap, so the reload must
        // check again and show a fresh dialog.
        SettingsPref.setTimeToShowUpdateDialog(System.currentTimeMillis() - Duration.ofHours(25).toMillis())
        again.reloadData()
        idleUntil { ShadowDialog.getLatestDialog() !== update && ShadowDialog.getLatestDialog().isShowing }
        assertEquals("Version 1.1 of the app is out. Please update.", message())
    }

    @Test
    fun thePrivacyDialogShowsUntilAccepted() {
        // Until the policy is accepted, every start shows it again as a new dialog object.
        start()
        val privacy = ShadowDialog.getLatestDialog()
        assertEquals("Please read our privacy policy and accept it to go on.", message(privacy))
        start()
        val second = ShadowDialog.getLatestDialog()
        assertNotSame(privacy, second)
        assertTrue(second.isShowing)

        // press with no button given accepts: the pref turns true, the dialog closes and the next
        // start shows no new dialog.
        press(second)
        assertTrue(PolicyPref.privacyAccept)
        assertFalse(second.isShowing)
        start()
        assertSame(second, ShadowDialog.getLatestDialog())
    }

    @Test
    fun backLeavesAtOnceWithAnEmptyBasketAndAsksFirstWithItemsInIt() {
        locate()
        PolicyPref.privacyAccept = true
        val empty = start().get()
        empty.onBackPressedDispatcher.onBackPressed()
        assertTrue(empty.isFinishing)

        val activity = start().get()
        // One item makes back ask first; the activity finishes only after the dialog's button is
        // pressed.
        activity.basket.addItem(item(1))
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals("There are items in your basket. Leave anyway?", message())
        press(ShadowDialog.getLatestDialog())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aThemeChangeAfterABackgroundSpellRestartsTheScreen() {
        PolicyPref.privacyAccept = true
        ThemePref.setTheme("#000001")
        // Takes the activity to the background and back, so the theme change below arrives while
        // it is resumed after a stop.
        val shown = start().pause().stop().restart().resume()
        // Clears starts recorded so far, so the only start checked is the one the theme change
        // triggers.
        shadowOf(shown.get()).clearNextStartedActivities()
        ThemePref.setTheme("#000002")
        assertEquals(MainActivity::class.java.name, shadowOf(shown.get()).nextStartedActivity?.component?.className)
    }

    @Test
    fun anOrderStatusPushShowsItsDialogInFrontElseANotification() {
        signIn()
        val controller = start()
        // join waits until the push has been handled, so the waits below depend only on the main
        // looper.
        PushMessaging.deliver(mapOf("type" to "ORDER_STATUS"))!!.join()
        idleUntil { message() == "The status of your order has changed. Open the order history?" }
        press(ShadowDialog.getLatestDialog())
        assertTrue(controller.get().getCurrentFragment() is OrderHistoryFragment)

        // Once paused, the same push type posts a system notification titled from the push data
        // instead of a dialog; its tap intent carries PUSH_ACTION_OPEN.
        controller.pause()
        PushMessaging.deliver(mapOf("type" to "ORDER_STATUS", "title" to "Order A-3", "message" to "On its way"))!!.join()
        val notifications = shadowOf(App.instance.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("Order A-3"), notifications.map { shadowOf(it).contentTitle.toString() })
        assertEquals("PUSH_ACTION_OPEN", shadowOf(notifications.single().contentIntent).savedIntent.action)
    }

    @Test
    fun theBasketIsKeptAcrossARestart() {
        PolicyPref.privacyAccept = true
        val first = start()
        first.get().basket.addItem(item(2))
        // Runs main-looper work posted up to 300 ms ahead, so anything scheduled after addItem is
        // done before the activity is torn down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        first.pause().stop().destroy()
        // The test relies on the next activity filling this same basket object again, since it
        // reads it after the restart.
        val basket = first.get().basket
        basket.clear() // the next process starts with an empty basket

        start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Both the in-memory count and the BasketPref copy must show the two items restored.
        assertEquals(2, basket.getCount())
        assertEquals(2, BasketPref.getBasketItems()!!.items!!.single().count)
    }
}
