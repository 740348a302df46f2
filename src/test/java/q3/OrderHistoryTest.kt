/*
 * Tests order history, order details and the order widget for a signed-in client. history starts
 * the activity, opens ORDER_HISTORY and waits for four cards. details taps one card and returns
 * the details view. Tests then press buttons that must be shown and count server requests by path
 * to check refetches. Some tests first serve edited text to change one order's status or items.
 * The widget test builds an app widget and a later MainActivity through Robolectric.
 */
package q3

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import a3.BasketFragment
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.UserPref
import com.norneno.domain.App
import com.norneno.domain.cache.BranchDataCache
import com.norneno.presentation.feature.auth.LoginFragment
import com.norneno.presentation.feature.main.activity.MainActivity
import com.norneno.presentation.feature.widget.TimeOrderAppWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import payment.PaymentActivity
import push.sdk.PushMessaging
import testing.AppTest
import java.time.Duration

/** Order history, an order's details and the order widget, against the shop server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp")
class OrderHistoryTest : AppTest() {

    /**
     * Matches a countdown under one hour with 30 to 49 minutes left, for example "00:34:12" or
     * "00:47:05".
     */
    private val countdown = Regex("00:[34]\\d:\\d\\d")
    private lateinit var activity: MainActivity

    @Before
    fun signedIn() = signIn()

    private fun history(): View {
        // Starts a new activity on each call, so activity always points to the newest one.
        activity = start().get()
        activity.showMenuType(MenuTypeItem.ORDER_HISTORY)
        // Waits for exactly four attached rows, the number of orders the tests expect.
        idleUntil { activity.findViewById<RecyclerView>(R.id.history_list)?.childCount == 4 }
        return activity.findViewById(R.id.history_list)
    }

    private fun details(card: Int): View {
        (history() as ViewGroup).getChildAt(card).performClick()
        return activity.findViewById<View>(R.id.history_details).also { assertTrue(it.isShown) }
    }

    /**
     * Asserts that the view is shown before clicking, so a hidden button fails the test instead of
     * being clicked.
     */
    private fun View.press(id: Int) = findViewById<View>(id).also { assertTrue(it.isShown) }.performClick()

    @Test
    fun theHistoryListsTheClientsOrdersWithTheirStatusAndARunningCountdown() {
        val list = history()
        assertTrue(texts(list).toString(), texts(list).containsAll(listOf("Not paid", "Ready for pickup in",
            "Order status: In the kitchen", "Done", "Canceled", "A-2")))
        val timer = list.findViewById<TextView>(R.id.history_item_timer).text.toString()
        assertTrue(timer, countdown.matches(timer))
        // After 2 seconds on the main looper the timer text must differ, which shows that it is
        // counting down.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(2))
        assertNotEquals(timer, list.findViewById<TextView>(R.id.history_item_timer).text.toString())
        screenshot(activity.window.decorView, "screens/history.png")

        // With the session cleared, leaving history and opening it again must lead to the login
        // screen.
        UserPref.saveSessionId(null)
        activity.showMenuType(MenuTypeItem.MENU)
        activity.showMenuType(MenuTypeItem.ORDER_HISTORY)
        idleUntil { activity.getCurrentFragment() is LoginFragment }
    }

    @Test
    fun detailsShowAnOrderAndCancellingItChangesItsStatusOnTheServer() {
        val details = details(0)
        assertTrue(texts(details).containsAll(listOf("Order A-4", "Not paid", "Online", "Waiting for payment", "Borscht",
            "Order total", "Cancel", "Pay")))
        // The reorder button is hidden for an unpaid order.
        assertEquals(View.GONE, details.findViewById<View>(R.id.history_details_reorder).visibility)
        shadowOf(activity.mainLooper).idle()
        screenshot(activity.window.decorView, "screens/details.png")

        details.press(R.id.history_details_cancel)
        // Cancelling refetches the history, so the total reaches 2 requests: the first load plus
        // the one after cancel.
        idleUntil { "Canceled" in texts(details) && requests("orders/history") == 2 }
        assertEquals(1, requests("orders/cancel"))
        // Once cancelled, the pay button is hidden.
        assertEquals(View.GONE, details.findViewById<View>(R.id.history_details_pay).visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        // Back on the list, two orders now read Canceled.
        idleUntil { texts(activity.findViewById(R.id.history_list)).count { it == "Canceled" } == 2 }
    }

    @Test
    fun aTapOnTheCourierMapOfAnOrderOnItsWayOpensThatOrder() {
        // Every matching done entry becomes in_transit with a courier and coordinates, which gives
        // its card a map.
        serve { it.replace("\"status\": \"done\", \"date\"", "\"status\": \"in_transit\", \"courier\": true, \"latitude\": 50.01, \"longitude\": 30.01, \"date\"") }
        val card = (history() as ViewGroup).getChildAt(2)
        // The map's container is pressed first, then the map itself, which opens that order's
        // details.
        card.press(R.id.history_item_location_map_container)
        card.press(R.id.history_item_location_map)
        assertTrue(activity.findViewById<View>(R.id.history_details).isShown && "Order A-2" in texts(activity.findViewById(R.id.history_details)))
    }

    @Test
    fun anOrdersGiftsShowMergedAndTheSameWhenTheOrderIsOpenedAgain() {
        val kvass = """{"parameterId": 7, "name": "Kvass", "price": 0.0, "count": 1, "offers": [{"id": 2, "type": "FREE_ITEM"}]}"""
        // Two identical free Kvass lines are added after the first item in the order's JSON.
        serve { it.replace("\"count\": 1}], \"delivery\": 10.0}", "\"count\": 1}, $kvass, $kvass], \"delivery\": 10.0}") }
        val first = texts(details(2))
        // The two lines are merged into one Kvass entry with a "2 ×" quantity.
        assertEquals(1, first.count { it == "Kvass" })
        assertTrue(first.toString(), first.any { it.startsWith("2 ×") })
        activity.onBackPressedDispatcher.onBackPressed()
        activity.findViewById<ViewGroup>(R.id.history_list).getChildAt(2).performClick()
        // Opening the same order again must give the same texts, so the merge is not applied
        // twice.
        assertEquals(first, texts(activity.findViewById(R.id.history_details)))
    }

    @Test
    fun repeatPutsTheOrdersFoodsBackIntoTheBasket() {
        val details = details(1)
        // Waits for branch data before pressing reorder, so the foods can be matched against it.
        idleUntil { BranchDataCache.getBranchData() != null }
        details.press(R.id.history_details_reorder)
        idleUntil { activity.getCurrentFragment() is BasketFragment }
        assertEquals(listOf("Borscht" to 2, "Pelmeni" to 1), activity.basket.getItems().map { it.name to it.count })
    }

    @Test
    fun payOpensThePaymentPageForRequest77AndTheUnpaidAnswerLeavesTheOrderWaiting() {
        details(0).press(R.id.history_details_pay)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The payment page must be started for result with request code 77.
        assertEquals(77, started.requestCode)
        // Builds the payment activity from the same intent. Its result must be RESULT_CANCELED.
        val page = Robolectric.buildActivity(PaymentActivity::class.java, started.intent).setup().get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).resultCode)

        // Passes the page's result back to the history. That triggers a second history request,
        // after which the order still reads as unpaid.
        shadowOf(activity).receiveResult(started.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        idleUntil { requests("orders/history") == 2 }
        val details = activity.findViewById<View>(R.id.history_details)
        assertTrue(texts(details).containsAll(listOf("Not paid", "Waiting for payment", "Pay")))
    }

    @Test
    fun theWidgetShowsTheLatestOrderWithItsCountdownAndItsTapOpensTheHistory() {
        val widgets = shadowOf(AppWidgetManager.getInstance(App.instance))
        // Creates a widget of the TimeOrderAppWidget provider with the 2x1 order layout.
        val id = widgets.createWidget(TimeOrderAppWidget::class.java, R.layout.widget_order_2x1)
        fun widget() = widgets.getViewFor(id)
        fun text(id: Int) = widget().findViewById<TextView>(id).text.toString()
        idleUntil { text(R.id.widget_time_order_status) == "In the kitchen" }
        assertTrue(text(R.id.widget_time_order_timer), countdown.matches(text(R.id.widget_time_order_timer)))
        assertTrue(text(R.id.widget_time_order_date), Regex("Order time \\d\\d:\\d\\d").matches(text(R.id.widget_time_order_date)))
        // OR-ing a size with EXACTLY builds an exact measure spec, here 600 by 260 pixels, so the
        // widget has a size for the screenshot.
        widget().apply { measure(600 or View.MeasureSpec.EXACTLY, 260 or View.MeasureSpec.EXACTLY); layout(0, 0, 600, 260) }
        screenshot(widget(), "screens/widget.png")

        widget().findViewById<View>(R.id.widget_time_order_refresh).performClick()
        // The refresh tap raises the history request count to 2, and the ORDER_STATUS push raises
        // it to 3.
        idleUntil { requests("orders/history") == 2 }
        PushMessaging.deliver(mapOf("type" to "ORDER_STATUS"))!!.join()
        idleUntil { requests("orders/history") == 3 }

        widget().findViewById<View>(R.id.widget_time_order_container).performClick()
        // The intent that the widget tap starts is given to a new MainActivity, which must open
        // order history.
        val opened = shadowOf(App.instance).nextStartedActivity
        val shown = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        idleUntil { shown.getCurrentFragment() is OrderHistoryFragment }
    }
}
