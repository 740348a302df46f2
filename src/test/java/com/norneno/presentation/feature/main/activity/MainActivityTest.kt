package com.norneno.presentation.feature.main.activity

import android.app.Dialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import b4.MenuAdapter
import com.NorneNo.Spb1000Obedov.BuildConfig
import com.NorneNo.Spb1000Obedov.R
import com.google.gson.Gson
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.FoodParameter
import com.norneno.data.dto.locations.City
import com.norneno.data.pref.BasketPref
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.PolicyPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.domain.App
import com.norneno.domain.cache.BranchDataCache
import com.norneno.presentation.feature.locations.LocationsFragment
import com.norneno.presentation.feature.main.view.navBar.BottomNavigationBar
import j4.MenuFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import push.sdk.PushMessaging
import q3.OrderHistoryFragment
import stubserver.ShopServer
import java.net.BindException
import java.net.URI
import java.nio.file.Files
import java.time.Duration

/** The app's shell as it starts, against the shop server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private var server: ShopServer? = null

    /** The prefs keep what they read in memory, across tests too. */
    @Before
    fun forget() {
        LocationPref.clear()
        SettingsPref.clear()
        BranchDataCache.setBranchData(null)
    }

    @After
    fun stop() {
        server?.stop()
    }

    private fun serve(edit: (String) -> String = { it }) {
        server?.stop()
        val data = Files.createTempFile("shop", ".json")
        Files.writeString(data, edit(Files.readString(ShopServer.DATA)))
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                server = ShopServer.start(URI(BuildConfig.SERVER_URL).port, data)
                return
            } catch (e: BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(200) // another build's tests hold the port
            }
        }
    }

    private fun locate(branch: Int = 1) {
        LocationPref.city = Gson().fromJson(
            """{"id":1,"name":"Springfield","districts":[{"id":11,"branchId":$branch,"name":"Centre"}]}""", City::class.java
        )
    }

    private var shown: ActivityController<MainActivity>? = null

    /** A new MainActivity in front, the one before going to the background as it would. */
    private fun start(): ActivityController<MainActivity> {
        shown?.takeIf { it.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }?.pause()?.stop()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
            .also { shown = it; shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        assertTrue("timed out", done())
    }

    private fun requests(method: String) = server!!.requests.count { it == method }

    private fun message(dialog: Dialog? = ShadowDialog.getLatestDialog()) =
        dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun press(dialog: Dialog, button: Int = DialogInterface.BUTTON_POSITIVE) {
        (dialog as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.leftMenu() =
        (findViewById<RecyclerView>(R.id.recycler_view_left_drawer).adapter as MenuAdapter).items().map { it.title }

    private fun item(count: Int) = CartItem(Gson().fromJson("""{"id":10,"name":"Borscht"}""", Food::class.java), FoodParameter(parameterId = 1), count)

    @Test
    fun withoutALocationOrWithABranchTheServerLostTheLocationScreenIsChosen() {
        val activity = start().get()
        assertTrue(activity.getCurrentFragment() is LocationsFragment)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.main_activity_bottom_bar).visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.findViewById<DrawerLayout>(R.id.main_activity_view).getDrawerLockMode(GravityCompat.START))

        serve()
        PolicyPref.privacyAccept = true
        locate(branch = 99)
        val lost = start().get()
        idleUntil { lost.getCurrentFragment() is LocationsFragment }
        assertTrue("No branch serves the chosen district." in ShadowDialog.getShownDialogs().map { message(it) })
    }

    @Test
    fun theShellFollowsTheTemplateWithTheSideMenuOfTheSettingsAndTheClientsName() {
        serve { it.replace("MENU_BOTTOM", "SIDE_MENU") }
        locate()
        UserPref.saveSessionId("session-anna")
        PolicyPref.privacyAccept = true
        val activity = start().get()
        idleUntil { "Anna" in activity.leftMenu() && BranchDataCache.getBranchData() != null }
        assertEquals(listOf("", "Anna", "Springfield", "Menu", "Sales", "Basket", "Order history", "Reviews",
            "Notifications", "About us", "About the app"), activity.leftMenu())
        assertTrue(activity.getCurrentFragment() is MenuFragment)
        val bar = activity.findViewById<BottomNavigationBar>(R.id.main_activity_bottom_bar)
        assertEquals(View.GONE, bar.visibility)
        assertEquals(listOf("Borscht", "Pelmeni"), BranchDataCache.getBranchData()!!.getItems(true)!!.map { it.name })

        serve()
        activity.reloadData()
        idleUntil { SettingsPref.isBottomMenuType() && bar.visibility == View.VISIBLE }
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.findViewById<DrawerLayout>(R.id.main_activity_view).getDrawerLockMode(GravityCompat.START))
        assertEquals(listOf("Menu", "Sales", "Basket", "Profile", "More"), (0 until bar.menu.size()).map { bar.menu.getItem(it).title.toString() })
        assertTrue(bar.menu.getItem(0).isChecked)
    }

    @Test
    fun aNewerVersionShowsTheUpdateDialogOnceADay() {
        serve()
        locate()
        UserPref.saveSessionId("session-anna")
        PolicyPref.privacyAccept = true
        start()
        idleUntil { message() == "Version 1.1 of the app is out. Please update." }
        val update = ShadowDialog.getLatestDialog()
        press(update, DialogInterface.BUTTON_NEGATIVE)

        val again = start().get()
        idleUntil { requests("settings") == 2 }
        assertEquals(1, requests("version"))
        assertSame(update, ShadowDialog.getLatestDialog())

        SettingsPref.setTimeToShowUpdateDialog(System.currentTimeMillis() - Duration.ofHours(25).toMillis())
        again.reloadData()
        idleUntil { ShadowDialog.getLatestDialog() !== update && ShadowDialog.getLatestDialog().isShowing }
        assertEquals("Version 1.1 of the app is out. Please update.", message())
    }

    @Test
    fun thePrivacyDialogShowsUntilAccepted() {
        start()
        val privacy = ShadowDialog.getLatestDialog()
        assertEquals("Please read our privacy policy and accept it to go on.", message(privacy))
        start()
        val second = ShadowDialog.getLatestDialog()
        assertNotSame(privacy, second)
        assertTrue(second.isShowing)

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
        activity.basket.addItem(item(1))
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals("There are items in your basket. Leave anyway?", message())
        press(ShadowDialog.getLatestDialog())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anOrderStatusPushShowsItsDialogInFrontElseANotification() {
        locate()
        PolicyPref.privacyAccept = true
        val controller = start()
        PushMessaging.deliver(mapOf("type" to "ORDER_STATUS"))!!.join()
        idleUntil { message() == "The status of your order has changed. Open the order history?" }
        press(ShadowDialog.getLatestDialog())
        assertTrue(controller.get().getCurrentFragment() is OrderHistoryFragment)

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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        first.pause().stop().destroy()
        val basket = first.get().basket
        basket.clear() // the next process starts with an empty basket

        start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(2, basket.getCount())
        assertEquals(2, BasketPref.getBasketItems()!!.items!!.single().count)
    }
}
