package start

import android.os.Looper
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
import testing.AppTest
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

            val root = activity.window.decorView
            val shot = AppTest.screenshot(root, "start/shell.png")
            val texts = AppTest.texts(root).map { "screen: $it" } +
                ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { AppTest.texts(it.window!!.decorView) }.map { "dialog: $it" }
            val out = shot.parentFile
            File(out, "texts.txt").writeText(texts.joinToString("\n", postfix = "\n"))
            println("screenshot: $shot\n" + texts.joinToString("\n"))
        } finally {
            server.stop()
        }
    }
}
