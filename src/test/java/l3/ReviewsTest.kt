/*
 * Tests the reviews list in MainActivity with a signed-in session. It covers the all/own filter,
 * hiding a review, sending one with a picked photo, refusals from the server, the path without a
 * session and a push dialog. signedIn signs in and starts the activity before each test. open then
 * switches to REVIEWS and waits for the adapter. Reviews are read from the FeedBackAdapter's
 * feedBacks. The list, its adapter and the screen texts are looked up again on every access, so
 * they follow fragment changes.
 */
package l3

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.UserPref
import com.norneno.presentation.base.view.WebImageView
import com.norneno.presentation.feature.main.activity.MainActivity
import j4.MenuFragment
import k3.FeedBackAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import push.sdk.PushMessaging
import testing.AppTest
import java.io.File

/** The reviews screen against the shop server stand-in, with Anna signed in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp")
class ReviewsTest : AppTest() {

    private lateinit var activity: MainActivity
    /**
     * A getter, not a stored view, so each access finds the list that is on screen now. It is null
     * before the reviews screen has been shown.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.list_feedback)
    /**
     * The cast throws if the list uses any other adapter.
     */
    private val reviews get() = (list.adapter as FeedBackAdapter).feedBacks

    @Before
    fun signedIn() {
        // Signing in must come before start, so the activity starts with the session in place.
        signIn()
        activity = start().get()
    }

    private fun open(count: Int = 2) {
        activity.showMenuType(MenuTypeItem.REVIEWS)
        // The adapter holds one more item than there are reviews: for 2 reviews, the wait is for 3
        // items. It also waits for at least one feedbacks/orders request.
        idleUntil { list?.adapter?.itemCount == count + 1 && requests("feedbacks/orders") > 0 }
    }

    /**
     * Texts of the whole fragment container, so toolbar and form texts are included with the list.
     */
    private fun screen() = texts(activity.findViewById(R.id.main_fragment_container))

    /**
     * Taps the toolbar's last child, which this test treats as the filter control.
     */
    private fun toggleFilter() = activity.findViewById<ViewGroup>(R.id.toolbarContainer).let { it.getChildAt(it.childCount - 1) }.performClick()

    private fun click(id: Int) = list.findViewById<View>(id).performClick()

    @Test
    fun theListShowsThePublishedReviewsOrTheClientsOwnAndHidesOneOnRequest() {
        open()
        // The first review has a name and the second has an empty one, which the screen shows as
        // Anonymous.
        assertEquals(listOf("Boris", ""), reviews.map { it.name })
        assertTrue(screen().toString(), screen().containsAll(listOf("All reviews", "Write a review", "Get 50 bonuses for a review",
            "Boris", "Great borscht, and delivered in half an hour!", "Thank you, Boris! See you again.", "Anonymous")))
        // Runs pending main-looper work so the screenshot shows the settled layout.
        shadowOf(activity.mainLooper).idle()
        screenshot(activity.window.decorView, "screens/reviews.png")

        // The first toggle leaves only the client's own review and changes the title to "My
        // reviews". The second toggle returns to both.
        toggleFilter()
        idleUntil { reviews.map { it.text } == listOf("The pelmeni were cold this time.") }
        assertEquals("My reviews", screen().first())

        toggleFilter()
        idleUntil { reviews.size == 2 }
        // Opens the options of the review at adapter position 1. Pressing the dialog that appears
        // leaves only the review with the empty name.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.item_feedback_options).performClick()
        press(ShadowDialog.getLatestDialog())
        assertEquals(listOf(""), reviews.map { it.name })
        activity.showMenuType(MenuTypeItem.MENU)
        // Leaving and reopening reloads the list. The wait is for a single review, whose id is r1,
        // so the hidden review stays hidden.
        open(count = 1)
        assertEquals(listOf("r1"), reviews.map { it.id })
    }

    @Test
    fun aReviewWithItsPhotoReachesTheServerAndShowsAmongTheClientsOwn() {
        open()
        // The own filter must show exactly one review before the form is opened.
        toggleFilter()
        idleUntil { reviews.size == 1 }
        click(R.id.item_write_feedback_container)
        assertTrue(screen().toString(), "Order #A-3 (02 March)" in screen())
        list.findViewById<EditText>(R.id.item_send_feedback_text).setText("Hot and tasty!")
        click(R.id.item_send_feedback_positive)
        click(R.id.item_send_feedback_image)
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE) // the gallery
        // PHOTO is decoded from Base64 into a temporary file, which is returned as the picker's
        // result.
        val photo = File.createTempFile("photo", ".png").apply { writeBytes(Base64.decode(PHOTO, Base64.DEFAULT)) }
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // The photo picker must be started with ACTION_GET_CONTENT. Its result is delivered with
        // the file's Uri.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Waits until the image view has a drawable, so the picked photo has loaded before
        // sending.
        idleUntil { list.findViewById<WebImageView>(R.id.item_send_feedback_image).imageView.drawable != null }
        screenshot(activity.window.decorView, "screens/review_form.png")

        click(R.id.item_send_feedback_send)
        idleUntil { reviews.size == 2 }
        val sent = reviews.first()
        // The sent review comes first, and its image URL is the data URI prefix followed by PHOTO.
        assertEquals(listOf("Anna", "Hot and tasty!", "POSITIVE", "data:image/jpeg;base64,$PHOTO"),
            listOf(sent.name, sent.text, sent.status?.name, sent.imageUrl))
        click(R.id.item_write_feedback_container)
        // Opening the form again must show the sent text and the next order, A-2.
        idleUntil { screen().containsAll(listOf("Hot and tasty!", "Order #A-2 (11 February)")) } // the orders left come after
    }

    @Test
    fun anEmptyReviewIsRefusedWithTheServersMessage() {
        open()
        click(R.id.item_write_feedback_container)
        click(R.id.item_send_feedback_send)
        // Sending the form without text makes exactly one request, shows the server's message and
        // leaves the list unchanged.
        idleUntil { message() == "Please write a few words about the order." }
        assertEquals(1, requests("feedbacks/send"))
        assertEquals(listOf("Boris", ""), reviews.map { it.name })
    }

    @Test
    fun withoutASessionTheFormHasNoOrderAndLeadsBackToTheMenu() {
        // The session is cleared before the screen opens. The wait for 3 items does not require a
        // feedbacks/orders request.
        UserPref.saveSessionId(null)
        activity.showMenuType(MenuTypeItem.REVIEWS)
        idleUntil { list?.adapter?.itemCount == 3 }
        click(R.id.item_write_feedback_container)
        assertTrue(screen().toString(), "No order to review yet" in screen())
        click(R.id.item_send_feedback_select_order)
        // Pressing the dialog opened from the order selector must lead back to the menu.
        press(ShadowDialog.getLatestDialog())
        idleUntil { activity.getCurrentFragment() is MenuFragment }
    }

    @Test
    fun theDialogOfAFeedbackPushOpensTheReviews() {
        // deliver must return something to join. The !! fails the test if it returns null.
        PushMessaging.deliver(mapOf("type" to "FEEDBACK", "feedback_type" to "ANSWER_TO_FEEDBACK", "feedback_id" to "r2"))!!.join()
        idleUntil { message() == "Your review has been answered. Open the reviews?" }
        press(ShadowDialog.getLatestDialog())
        idleUntil { activity.getCurrentFragment() is ReviewsFragment }
    }

    /**
     * Base64 text used both as the picked file's contents and in the expected image URL of the
     * sent review.
     */
    private companion object {
        const val PHOTO = "iVBORw0KGgoAAAANSUhEUgAAACgAAAAeCAIAAADRv8uKAAAAK0lEQVR42u3NMQ0AAAgDsMmZfxHoQgYcTfo3056IWCwWi8VisVgsFov/xgsEUhdslvLTIwAAAABJRU5ErkJggg=="
    }
}
