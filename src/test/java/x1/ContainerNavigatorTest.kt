/*
 * Drives ContainerNavigator through a Cicerone router inside a bare FragmentActivity whose only
 * view is a FrameLayout with a generated id. Commands sent with no navigator set wait until
 * setNavigator, and then they run. navigateTo with true is recorded as REPLACE and clears both
 * screenStack and the fragment back stack. With false it is recorded as ADD, and back pops it.
 */
package x1

import android.os.Looper
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import v5.Cicerone
import w5.PendingCommand.Type.ADD
import w5.PendingCommand.Type.REPLACE

@RunWith(RobolectricTestRunner::class)
class ContainerNavigatorTest {

    private val container = View.generateViewId()
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        .apply { setContentView(FrameLayout(this).apply { id = container }) }
    private val cicerone = Cicerone.create()
    private val router = cicerone.router
    private val navigator = ContainerNavigator(activity, container)

    /**
     * Fragment transactions commit asynchronously, so the looper runs first to apply every command
     * sent so far.
     */
    private fun shown(): Fragment? {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(container)
    }

    @Test
    fun commandsWaitForTheNavigatorThenAddPushesBackPopsAndClearResets() {
        val menu = Fragment()
        val sales = Fragment()
        val details = Fragment()
        val basket = Fragment()

        router.navigateTo({ menu }, true)
        router.navigateTo({ sales }, false)
        assertNull(shown())
        assertTrue(navigator.screenStack.isEmpty())

        cicerone.getNavigatorHolder().setNavigator(navigator)
        assertSame(sales, shown())
        assertEquals(listOf(REPLACE, ADD), navigator.screenStack.map { it.type })

        router.navigateTo({ details }, false)
        assertSame(details, shown())
        router.back()
        assertSame(sales, shown())
        assertEquals(listOf(REPLACE, ADD), navigator.screenStack.map { it.type })

        router.navigateTo({ basket }, true)
        assertSame(basket, shown())
        assertEquals(listOf(REPLACE), navigator.screenStack.map { it.type })
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)

        router.back()
        // Back with a single screen left empties screenStack but leaves basket in the container.
        assertSame(basket, shown())
        assertTrue(navigator.screenStack.isEmpty())

        cicerone.getNavigatorHolder().removeNavigator()
        router.finish()
        // finish is held like any other command while no navigator is set, so the activity starts
        // finishing only once a navigator is set again.
        assertFalse(activity.isFinishing)
        cicerone.getNavigatorHolder().setNavigator(navigator)
        assertTrue(activity.isFinishing)
    }
}
