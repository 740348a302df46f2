package start

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.norneno.domain.cache.BranchDataCache
import j4.MenuFragment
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
 * screen with the stand-in's countries and cities (target/start/shell.png, the texts shown in shell.txt); then,
 * as the customer accepts the privacy policy and chooses Springfield and its district Centre, the menu of that
 * branch (target/start/menu.png and menu.txt).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun firstStart() {
        serve()
        val activity = start().get()
        val cities = activity.findViewById<RecyclerView>(R.id.locationsRecycler)
        // Waits for laid-out rows too, not only adapter items: the screenshot and tap() both work
        // on the child views.
        idleUntil { (cities.adapter?.itemCount ?: 0) > 0 && cities.childCount > 0 }
        // Runs main-looper work posted up to a second ahead, so the screenshot shows the screen
        // settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        show(activity.window.decorView, "shell")

        // the customer accepts the privacy policy, chooses the city and its district: the menu of its branch
        press(ShadowDialog.getShownDialogs().last { it.isShowing })
        // tap() waits until the row shows, so the districts may still be loading when the city is
        // chosen.
        tap(cities, "Springfield")
        tap(activity.findViewById(R.id.locationListRecycler), "Centre")
        // Waits for the branch data as well as the fragment, so the menu screenshot is not taken
        // before that data has arrived.
        idleUntil { activity.getCurrentFragment() is MenuFragment && BranchDataCache.getBranchData() != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        show(activity.window.decorView, "menu")
    }

    /** Leaves the screen in target/start/[name].png and its texts (screen and dialogs) in [name].txt. */
    private fun show(root: View, name: String) {
        val shot = screenshot(root, "start/$name.png")
        // Dialogs have windows of their own, outside the activity's decor view, so their texts are
        // gathered separately.
        val texts = texts(root).map { "screen: $it" } +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }.map { "dialog: $it" }
        File(shot.parentFile, "$name.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("screenshot: $shot\n" + texts.joinToString("\n"))
    }
}
