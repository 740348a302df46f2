package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.NorneNo.Spb1000Obedov.BuildConfig
import com.google.gson.Gson
import com.norneno.data.dto.locations.City
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.cache.BranchDataCache
import com.norneno.presentation.feature.main.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.ShopServer
import java.io.File
import java.net.URI
import java.time.Duration

/**
 * The start (README: `mvn -q test -Dtest=StartApp`): the shop server stand-in, then App and MainActivity
 * under Robolectric against it, as a customer who chose a city at an earlier start. Leaves the screen in
 * target/start/shell.png and the texts shown (screen and dialogs) in target/start/texts.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = ShopServer.start(URI(BuildConfig.SERVER_URL).port, ShopServer.DATA)
        try {
            LocationPref.city = Gson().fromJson(
                """{"id":1,"name":"Springfield","districts":[{"id":11,"branchId":1,"name":"Centre"}]}""", City::class.java
            )
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val deadline = System.currentTimeMillis() + 20_000
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
            } while ((SettingsPref.getThemeSettings() == null || BranchDataCache.getBranchData() == null) &&
                System.currentTimeMillis() < deadline
            )
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

            val out = File("target/start").apply { mkdirs() }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "shell.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val texts = texts(root).map { "screen: $it" } +
                ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }.map { "dialog: $it" }
            File(out, "texts.txt").writeText(texts.joinToString("\n", postfix = "\n"))
            println("screenshot: ${File(out, "shell.png")}\n" + texts.joinToString("\n"))
        } finally {
            server.stop()
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
