/*
 * Opens the support chat and the notifications list of a signed-in client and compares the texts
 * shown in the main fragment container with the served data. The tall screen qualifier lets all
 * rows be laid out at once, since texts reads only views that exist. The chat test also sends a
 * message, makes the server answer and checks the prompt shown when an answer arrives on another
 * screen.
 */
package h3

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.presentation.feature.main.activity.MainActivity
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
import s4.NotificationsFragment
import testing.AppTest

/** The support chat and the notifications against the shop server stand-in, with Anna signed in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp")
class ChatTest : AppTest() {

    private lateinit var activity: MainActivity

    @Before
    fun signedIn() {
        signIn()
        activity = start().get()
    }

    /**
     * Looked up on each use, since the list belongs to whichever fragment is current.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.chat_list)

    private fun screen() = texts(activity.findViewById(R.id.main_fragment_container))

    @Test
    fun theChatShowsTheMessagesByDaySendsOneAndShowsTheShopsAnswer() {
        activity.showMenuType(MenuTypeItem.CHAT)
        // Five rows: two day headers and three messages; the filter below drops HH:MM times and
        // the Send label.
        idleUntil { list?.adapter?.itemCount == 5 }
        assertEquals(listOf("1 Mar 2025", "Anna", "Hello! Can I still change the address of my order?", "Shop",
            "Hello, Anna! Yes, write the new address here.", "2 Mar 2025", "Shop", "Our spring menu is out: https://example.com/menu"),
            screen().filter { !it.matches(Regex("\\d\\d:\\d\\d")) && it != "Send" })
        shadowOf(activity.mainLooper).idle()
        screenshot(activity.window.decorView, "screens/chat.png")

        activity.findViewById<EditText>(R.id.chat_input).setText("Is the borscht spicy?")
        activity.findViewById<android.view.View>(R.id.chat_send).performClick()
        idleUntil { "Is the borscht spicy?" in texts(list) }
        assertEquals(7, list.adapter?.itemCount) // a new day, and the message
        assertEquals("", activity.findViewById<EditText>(R.id.chat_input).text.toString())

        // While the chat is open, an answer appears in the list with no prompt.
        server!!.answerChat("session-anna", "Not at all!")
        idleUntil { "Not at all!" in texts(list) }

        // Leaving the chat first makes the next answer raise a dialog whose button reopens the
        // chat with that answer shown.
        activity.showMenuType(MenuTypeItem.MENU)
        server!!.answerChat("session-anna", "Anything else?")
        idleUntil { message() == "A new message in the support chat. Open the chat?" }
        press(ShadowDialog.getLatestDialog())
        idleUntil { activity.getCurrentFragment() is ChatFragment && "Anything else?" in screen() }
    }

    @Test
    fun theNotificationsListTheClientsNotifications() {
        activity.showMenuType(MenuTypeItem.NOTIFICATION)
        idleUntil { activity.getCurrentFragment() is NotificationsFragment && screen().isNotEmpty() }
        shadowOf(activity.mainLooper).idle()
        assertEquals(listOf("Free delivery", "This weekend delivery is free on orders over 500.", "Your bonuses expire in 3 days."),
            screen().filter { !it.contains(", ") })
        screenshot(activity.window.decorView, "screens/notifications.png")
    }
}
