/*
 * Shows dialogs on a plain AppCompatActivity through showDialog and checks their buttons. With
 * GoodDialogConfigurer as builder, the dialog has an OK positive button that closes it and a
 * hidden negative one. With a block that adds a button through DialogHelper.addButton with
 * dismissOnClick false, a click runs the action and the dialog stays open. The main looper is
 * idled after each click so work the click posted has run before isShowing is checked.
 */
package app.ui.dialog

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import p1.showDialog
import v1.DialogHelper

@RunWith(RobolectricTestRunner::class)
class GoodDialogConfigurerTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own started activity.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun theMessageDialogGetsTheConfigurersOkButtonWhichCloses() {
        val dialog = activity.showDialog("Saved", builder = GoodDialogConfigurer)
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("OK", ok.text.toString())
        // The negative button is GONE, not merely empty, with this configurer.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)

        ok.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aButtonThatKeepsTheDialogOpenStillRunsItsAction() {
        var calls = 0
        val dialog = activity.showDialog("Blocked", cancelable = false) {
            DialogHelper.addButton(this, android.R.string.ok, dismissOnClick = false) { calls++ }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, calls)
        assertTrue(dialog.isShowing)
    }
}
