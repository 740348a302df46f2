/*
 * Runs real commands through NorneNoController against a ShopServer started on the port of
 * BuildConfig.SERVER_URL. It checks what lands in the preference stores, in the callbacks and in
 * the error processor. Each test gets a fresh server from start, and stop shuts it down
 * afterwards. The controller's error processor appends every error it receives to shown. The run
 * helper turns the asynchronous callback into a Result by idling the Robolectric main looper until
 * a success or an error arrives.
 */
package com.norneno.domain.controller

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.NorneNo.Spb1000Obedov.BuildConfig
import com.NorneNo.Spb1000Obedov.R
import com.google.gson.Gson
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.FoodParameter
import com.norneno.data.dto.settings.Template
import com.norneno.data.pref.BasketPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.BaseResponse
import com.norneno.domain.Basket
import com.norneno.domain.background.NorneNoAsyncManager
import com.norneno.domain.background.NorneNoServerFactory
import com.norneno.domain.background.cache.NorneNoCacheManager
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.ClientCommand
import com.norneno.domain.command.Command
import com.norneno.domain.command.GetOrderHistoryCommand
import com.norneno.domain.command.GetSettingsCommand
import com.norneno.domain.command.GetTranslateCommand
import com.norneno.domain.command.ReminderInitCommand
import com.norneno.domain.errorprocessor.IErrorProcessor
import com.norneno.domain.exception.FoodNotStockException
import com.norneno.domain.exception.LimitIntervalException
import com.norneno.domain.exception.ServerException
import com.norneno.domain.managers.TranslateStringManager
import com.norneno.domain.utility.NorneNoDateFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import p1.ResourceStrings
import stubserver.ShopServer
import java.net.BindException
import java.net.URI
import java.util.Date

/** The commands through the controller, over HTTP to the shop server stand-in. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    /**
     * This is lateinit so that start can keep trying to bind, and isInitialized serves as that
     * loop's exit test.
     */
    private lateinit var server: ShopServer
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Holds the errors the controller passes to its processor, in order, so a test can compare
     * them with what its callback received.
     */
    private val shown = mutableListOf<Throwable>()
    /**
     * The controller gets an async manager backed by a NorneNoCacheManager on the application
     * context. The catchCache test reads its cached reply from there once the server is gone.
     */
    private val controller = NorneNoController(
        context, object : IErrorProcessor {
            override fun processError(error: Throwable) {
                shown += error
            }
        }, NorneNoAsyncManager(NorneNoCacheManager(context), null), null, null
    )

    @Before
    fun start() {
        // Binding is retried every 200 ms for up to 60 s. Past the deadline the BindException is
        // rethrown and the test fails.
        val deadline = System.currentTimeMillis() + 60_000
        while (!::server.isInitialized) {
            try {
                server = ShopServer.start(URI(BuildConfig.SERVER_URL).port, ShopServer.DATA)
            } catch (e: BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(200) // another build's tests hold the port
            }
        }
    }

    @After
    fun stop() = server.stop()

    /**
     * Both handlers on the given callback are replaced, but the callback's own class is kept, so
     * the stock test can pass an ErrorLoadCallback. If nothing arrives within 10 s, result is
     * still null and the !! on return throws.
     */
    private fun <T> run(command: Command<T>, catchCache: Boolean = false, callback: BaseLoadCallback<T> = BaseLoadCallback()): Result<T> {
        var result: Result<T>? = null
        callback.setOnSuccess { result = Result.success(it) }
        callback.setOnError { result = Result.failure(it) }
        controller.execute(command, callback, catchCache)
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result!!
    }

    @Test
    fun settingsLoadIntoSettingsPrefAndDecideTheTemplate() {
        // Before the load the template defaults to SIDE_MENU. After the load, the server's
        // settings turn on the bottom menu and bonuses.
        assertEquals(Template.SIDE_MENU, SettingsPref.getTemplate())

        run(GetSettingsCommand()).getOrThrow()

        assertTrue(SettingsPref.isBottomMenuType())
        assertTrue(SettingsPref.isBonusesEnable())
    }

    @Test
    fun anAccessLimitReachesOnErrorAsTheWaitMessage() {
        fun messageAfter(seconds: Long): String? {
            // limitAccess blocks this app's UUID for the given number of seconds, and the message
            // is built from the remaining wait. A wait of 3.5 hours reads as 3 hours, 36 hours
            // reads as tomorrow, and 5 days reads as a formatted date.
            server.limitAccess(BuildConfig.UUID, seconds)
            return (run(GetSettingsCommand()).exceptionOrNull() as LimitIntervalException).message
        }
        assertEquals("Too many attempts. Try again in 3 hours.", messageAfter(3 * 3600 + 1800))
        assertEquals("Too many attempts. Try again tomorrow.", messageAfter(36 * 3600))
        val date = Date(System.currentTimeMillis() + 5 * 86400_000L)
        assertEquals("Too many attempts. Try again on ${NorneNoDateFormat.getLocationDateFormat().format(date)}.", messageAfter(5 * 86400L))
    }

    @Test
    fun stockAndUnknownErrorsReachOnErrorAndTheErrorProcessor() {
        // ReminderInitCommand needs a push token. With a token set and a basket asking for 3
        // borscht, the reply reports only 2 in stock.
        SettingsPref.setPushToken("push-1")
        val borscht = Gson().fromJson("""{"id": 10, "name": "Borscht"}""", Food::class.java)
        BasketPref.setBasketItems(Basket().apply { addItem(CartItem(borscht, FoodParameter(parameterId = 1), 3)) })
        val stock = run(ReminderInitCommand(), callback = ErrorLoadCallback()).exceptionOrNull() as FoodNotStockException
        assertEquals(listOf("Borscht", 2, 3), listOf(stock.name, stock.stockCount, stock.needCount))
        // The very same exception object reached both the ErrorLoadCallback and the error
        // processor.
        assertEquals(listOf(stock), shown)
        // a stock error that names nothing still becomes the stock error
        val bare = NorneNoServerFactory.getException(Gson().fromJson("""{"error":{"code":107}}""", BaseResponse::class.java))
        // When the reply has neither a name nor counts, the exception's fields fall back to an
        // empty name and zeros.
        assertEquals(listOf("", 0, 0), (bare as FoodNotStockException).let { listOf(it.name, it.stockCount, it.needCount) })

        // With the token removed, the command fails with a ServerException that carries this
        // message.
        SettingsPref.setPushToken(null)
        assertEquals("Reminders need a push token", (run(ReminderInitCommand()).exceptionOrNull() as ServerException).message)
    }

    @Test
    fun aServerTextReplacesTheResourceString() {
        // what TranslateStringManager's own load does with the reply
        TranslateStringManager.initResponse(run(GetTranslateCommand()).getOrThrow())

        // After initResponse, this resource id returns the server's text instead of the bundled
        // string.
        assertEquals("Come back the day after tomorrow.", ResourceStrings.getString(R.string.error_interval_access_after_tomorrow))
    }

    @Test
    fun withCatchCacheTheKeptReplyAnswersWhenTheServerIsGone() {
        // The stored session id identifies the client that ClientCommand loads.
        UserPref.saveSessionId("session-anna")
        assertEquals("Anna", run(ClientCommand()).getOrThrow().data?.name)
        server.stop()

        // With catchCache = true, the reply kept from the first call answers even though the
        // server has stopped. Without it, the same command fails.
        assertEquals("Anna", run(ClientCommand(), catchCache = true).getOrThrow().data?.name)
        assertTrue(run(ClientCommand()).isFailure)
    }

    @Test
    fun theOrderHistoryComesBackAsOrders() {
        UserPref.saveSessionId("session-anna")

        // The orders come back with ids 4 down to 1, in the order the server's list gives them.
        assertEquals(listOf("4", "3", "2", "1"), run(GetOrderHistoryCommand(null, 20)).getOrThrow().map { it.id })
    }
}
