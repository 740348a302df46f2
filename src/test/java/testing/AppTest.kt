package testing

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.BuildConfig
import com.google.gson.Gson
import com.norneno.data.dto.locations.City
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.PolicyPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.domain.cache.BranchDataCache
import com.norneno.presentation.feature.main.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.ShopServer
import java.io.File
import java.net.BindException
import java.net.URI
import java.nio.file.Files
import java.time.Duration

/** The steps the tests share: the shop server stand-in, MainActivity in front, waiting, dialogs, screenshots. */
abstract class AppTest {

    /**
     * Null until serve() runs; stop() then skips it, while requests() throws.
     */
    protected var server: ShopServer? = null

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

    /**
     * edit gets the whole text of the seed file and returns what is served. The result goes to a
     * fresh temp file, so the seed file itself stays unchanged.
     */
    protected fun serve(edit: (String) -> String = { it }) {
        server?.stop()
        val data = Files.createTempFile("shop", ".json")
        Files.writeString(data, edit(Files.readString(ShopServer.DATA)))
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                // The port comes from the app's server URL, so the app's own requests reach this
                // server.
                server = ShopServer.start(URI(BuildConfig.SERVER_URL).port, data)
                return
            } catch (e: BindException) {
                // A failed bind is retried every 200 ms until 60 s of wall time have passed; after
                // that the BindException fails the test.
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(200) // another build's tests hold the port
            }
        }
    }

    protected fun locate(branch: Int = 1) {
        LocationPref.city = Gson().fromJson(
            """{"id":1,"name":"Springfield","districts":[{"id":11,"branchId":$branch,"name":"Centre"}]}""", City::class.java
        )
    }

    /** The stand-in serving, Springfield's Centre chosen, the privacy policy accepted and Anna signed in. */
    protected fun signIn() {
        serve()
        locate()
        UserPref.saveSessionId("session-anna")
        PolicyPref.privacyAccept = true
    }

    private var shown: ActivityController<MainActivity>? = null

    /** A new MainActivity in front, the one before going to the background as it would. */
    protected fun start(): ActivityController<MainActivity> {
        // Only a resumed activity is paused and stopped. On the first call shown is null, so
        // nothing happens.
        shown?.takeIf { it.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }?.pause()?.stop()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
            .also { shown = it; shadowOf(Looper.getMainLooper()).idle() }
    }

    protected fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // Each round moves looper time on by 50 ms and sleeps 10 ms of real time, so work on other
        // threads can go on; the 10 s deadline is wall time. The assert checks done once more, so
        // a condition met in the last round still passes.
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        assertTrue("timed out", done())
    }

    protected fun requests(method: String) = server!!.requests.count { it == method }

    protected fun message(dialog: Dialog? = ShadowDialog.getLatestDialog()) =
        dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    protected fun press(dialog: Dialog, button: Int = DialogInterface.BUTTON_POSITIVE) {
        (dialog as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the row of [list] that shows [row], once it shows. */
    protected fun tap(list: RecyclerView, row: String) {
        // Rows are matched among the attached children by exact text, and each child must itself
        // be a TextView.
        idleUntil { row in texts(list) }
        (0 until list.childCount).map(list::getChildAt).first { (it as TextView).text == row }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /** Draws [root] into target/[path] (a PNG; needs @GraphicsMode(NATIVE) on the test class). */
        fun screenshot(root: View, path: String): File {
            // The bitmap takes root's current size, so root must already be laid out.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            return File("target", path).apply { parentFile.mkdirs() }
                .also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        }

        /** The texts shown under [view], in order. */
        fun texts(view: View): List<String> = when {
            // A hidden view hides its whole subtree. Blank texts are dropped, and the rest come
            // depth-first in child order.
            !view.isShown -> emptyList()
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
