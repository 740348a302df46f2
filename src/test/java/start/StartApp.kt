package start

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import testing.AppTest
import java.io.File
import java.time.Duration

/**
 * The start (README: `mvn -q test -Dtest=StartApp`): the shop server stand-in, then App and MainActivity
 * under Robolectric against it, as a new customer's first start: no location chosen yet, so the location
 * screen with the stand-in's countries and cities. Leaves the screen in target/start/shell.png and the texts
 * shown (screen and dialogs) in target/start/texts.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun firstStart() {
        serve()
        val activity = start().get()
        val cities = activity.findViewById<RecyclerView>(R.id.locationsRecycler)
        idleUntil { (cities.adapter?.itemCount ?: 0) > 0 && cities.childCount > 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val root = activity.window.decorView
        val shot = screenshot(root, "start/shell.png")
        val texts = texts(root).map { "screen: $it" } +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }.map { "dialog: $it" }
        File(shot.parentFile, "texts.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("screenshot: $shot\n" + texts.joinToString("\n"))
    }
}
