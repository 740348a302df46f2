/*
 * Signs in and registers through MainActivity's own login screens, reading the one-time code from
 * what the server writes to the "ShopServer" logger, then drives the profile, address, bonus, card
 * and logout screens. The sms handler collects every log message into log, and code() takes the
 * newest sign-in code from it. Before each test the handler is attached, the server is served and
 * located, the policy accepted and a single +7 phone format stored. Helpers find fields by model
 * name in any TitleListView under the window. Native graphics mode gives screenshots and the
 * card's QR bitmap real pixels.
 */
package f5

import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.norneno.data.dto.bonuses.BonusReport
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.locations.PhoneFormat
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.dto.textdata.TextDataModelName.CLIENT_NAME
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.PolicyPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.presentation.base.view.inputView.TextInputView
import com.norneno.presentation.base.view.titlelist.TitleListView
import com.norneno.presentation.feature.address.AddressesFragment
import com.norneno.presentation.feature.auth.LoginFragment
import com.norneno.presentation.feature.auth.RegistrationFragment
import com.norneno.presentation.feature.bonus.BonusesFragment
import com.norneno.presentation.feature.bonus.view.BonusItemView
import com.norneno.presentation.feature.main.activity.MainActivity
import com.norneno.presentation.feature.user.CardFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import p1.childViews
import testing.AppTest
import java.time.Duration
import java.util.Date
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** Signing in and up with the code the stand-in logs, and the profile with its addresses, bonuses and card. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest : AppTest() {

    /** What the shop server logs: the sign-in codes are read here, as from an SMS. */
    private val log = mutableListOf<String>()
    /**
     * Appends each record's message in logging order; flush and close have nothing to release.
     */
    private val sms = object : Handler() {
        override fun publish(record: LogRecord) {
            log += record.message
        }

        override fun flush() = Unit
        override fun close() = Unit
    }

    @Before
    fun listen() {
        // Loggers are shared by name across the process, so the handler is added here and removed
        // after each test to keep one test's codes out of the next test's log.
        Logger.getLogger("ShopServer").addHandler(sms)
        serve()
        locate()
        PolicyPref.privacyAccept = true
        // One format, so the phone field masks input as +7 (###) ###-##-## and the pattern accepts
        // +7 followed by ten digits.
        LocationPref.phoneFormats = listOf(PhoneFormat("1", "+7 (###) ###-##-##", "^\\+7\\d{10}$"))
        LocationPref.phoneFormatId = "1"
        // Every test starts with a zero code send time.
        UserPref.sendCodeTimestamp = 0
    }

    @After
    fun deaf() = Logger.getLogger("ShopServer").removeHandler(sms)

    private fun MainActivity.screen() = window.decorView as ViewGroup

    /**
     * Gathers the inputs of every TitleListView on screen and takes the last one bound to the
     * model name; it throws NoSuchElementException when no field has that name.
     */
    private fun MainActivity.input(name: TextDataModelName) = screen().childViews.filterIsInstance<TitleListView>()
        .flatMap { it.inputViews.entries }.last { it.key.modelName == name }.value as TextInputView

    private fun MainActivity.click(id: Int) = screen().findViewById<View>(id).performClick()

    /**
     * Takes the last six characters of the newest log message mentioning the sign-in code, so a
     * message ending in 123456 gives 123456; with no such message, last throws.
     */
    private fun code() = log.last { "sign-in code" in it }.takeLast(6)

    /** The profile tab: the login screen without a session. */
    private fun profile(session: String? = null): MainActivity {
        UserPref.saveSessionId(session)
        val activity = start().get()
        // Waits for the options settings before opening the profile tab; without a session the
        // login screen is expected, with one the profile.
        idleUntil { SettingsPref.getOptionsSettings() != null }
        activity.showMenuType(MenuTypeItem.PROFILE, true, true)
        val screen = if (session == null) LoginFragment::class.java else ProfileFragment::class.java
        idleUntil { screen.isInstance(activity.getCurrentFragment()) }
        return activity
    }

    private fun MainActivity.submit() = screen().findViewById<View>(R.id.loginButton).findViewById<View>(R.id.login_button_background).performClick()

    /** Types the phone on the login screen and asks for the code. */
    private fun MainActivity.signIn(phone: String) {
        input(TextDataModelName.CLIENT_PHONE).editView.setText(phone)
        submit()
        // Reaching RegistrationFragment, the code screen, confirms that the code request went out.
        idleUntil { getCurrentFragment() is RegistrationFragment }
    }

    /** Enters the code the server logged (as [change] makes it), once the code screen asks for it. */
    private fun MainActivity.enter(change: (String) -> String = { it }) {
        // The code is typed only once the PIN container shows, so change sees the code logged for
        // this request.
        idleUntil { screen().findViewById<View>(R.id.registrationPinContainer).isShown }
        screen().findViewById<android.widget.EditText>(R.id.registrationPinView).setText(change(code()))
    }

    private fun MainActivity.shows(text: String) = text in AppTest.texts(screen())

    @Test
    fun aKnownPhoneSignsInWithTheCodeTheServerSentAndTheProfileShowsTheClient() {
        val activity = profile()
        activity.input(TextDataModelName.CLIENT_PHONE).editView.setText("9001234567")
        AppTest.screenshot(activity.screen(), "screens/login.png")
        activity.signIn("9001234567")
        // The ten digits 9001234567 fill the mask's ten # in order, giving +7 (900) 123-45-67.
        assertEquals("+7 (900) 123-45-67", activity.screen().findViewById<android.widget.TextView>(R.id.registrationPhone).text.toString())
        AppTest.screenshot(activity.screen(), "screens/code.png")

        activity.enter()
        idleUntil { activity.getCurrentFragment() is ProfileFragment && activity.shows("Anna") }
        assertEquals("session-anna", UserPref.sessionId)
        assertTrue(activity.shows("+7 (900) 123-45-67"))
        AppTest.screenshot(activity.screen(), "screens/profile.png")
    }

    @Test
    fun anotherCountrysFormatChosenFromTheFlagsListTakesThePhoneInItsMask() {
        LocationPref.phoneFormats = LocationPref.phoneFormats!! + PhoneFormat("2", "+375 (##) ###-##-##", "^\\+375\\d{9}$")
        val activity = profile()
        // The phone item's icon opens the flag dialog listing both stored formats; the second row
        // is picked and the dialog confirmed.
        activity.screen().childViews.filterIsInstance<TitleListView>().first().getItemView(TextDataModelName.CLIENT_PHONE)!!
            .findViewById<View>(R.id.title_list_item_icon).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val formats = dialog.findViewById<RecyclerView>(R.id.flag_list_recycler)
        idleUntil { formats.childCount == 2 }
        formats.getChildAt(1).performClick()
        press(dialog)
        assertEquals("2", LocationPref.phoneFormatId)
        activity.input(TextDataModelName.CLIENT_PHONE).editView.setText("291234567")
        // The nine digits 291234567 fill the new mask's nine #, giving +375 (29) 123-45-67.
        assertEquals("+375 (29) 123-45-67", activity.input(TextDataModelName.CLIENT_PHONE).editView.text.toString())
    }

    @Test
    fun aWrongCodeShowsItsErrorAndGivesNoSession() {
        val activity = profile()
        // a disabled sign-in button asks for no code
        val button = activity.screen().findViewById<View>(R.id.loginButton)
        // A submit on the disabled button must not reach the server, which the single auth/code
        // request below confirms after the enabled sign-in.
        button.isEnabled = false
        activity.input(TextDataModelName.CLIENT_PHONE).editView.setText("9001234567")
        activity.submit()
        button.isEnabled = true
        activity.signIn("9001234567")
        assertEquals(1, requests("auth/code"))
        // Maps each digit d to 9 minus d, so 123456 becomes 876543; no digit maps to itself, so
        // the entered code always differs from the logged one.
        activity.enter { code -> code.map { '0' + ('9' - it) }.joinToString("") }
        idleUntil { message() == "The code is wrong." }
        assertNull(UserPref.sessionId)
        assertTrue(activity.getCurrentFragment() is RegistrationFragment)
    }

    @Test
    fun whenTheChainAsksTheLoginShowsTheServersCaptchaAndAWrongAnswerBringsANewOne() {
        // Turns the captcha flag on in the served text, so the login screen loads a picture and
        // asks for its answer.
        serve { it.replace("\"captchaEnabled\": false", "\"captchaEnabled\": true") }
        val activity = profile()
        val picture = { activity.screen().findViewById<ImageView>(R.id.captcha_image).drawable }
        idleUntil { picture() != null }
        activity.input(TextDataModelName.CLIENT_CAPTCHA).editView.setText("WRONG")
        activity.input(TextDataModelName.CLIENT_PHONE).editView.setText("9001234567")
        activity.submit()
        // A wrong answer brings the error dialog and a second captcha request; the answer field is
        // then emptied and the login screen stays.
        idleUntil { message() == "The code from the picture is wrong." && requests("captcha") == 2 }
        assertEquals("", activity.input(TextDataModelName.CLIENT_CAPTCHA).getTextValue())
        assertTrue(activity.getCurrentFragment() is LoginFragment)
    }

    @Test
    fun aNewPhoneOfTheCountryChosenOnTheLocationScreenRegistersWithItsNameAndGetsASession() {
        // Clearing the location undoes the setup's locate(), so city and branch are chosen by
        // tapping, and the phone mask then follows that choice: ten digits now show as +1 (900)
        // 765-4321.
        LocationPref.clear()
        val activity = start().get()
        tap(activity.findViewById(R.id.locationsRecycler), "Springfield")
        tap(activity.findViewById(R.id.locationListRecycler), "Centre")
        idleUntil { activity.getCurrentFragment() is j4.MenuFragment }
        activity.showMenuType(MenuTypeItem.PROFILE, true, true)
        idleUntil { activity.getCurrentFragment() is LoginFragment }
        activity.signIn("9007654321")
        assertEquals("+1 (900) 765-4321", activity.screen().findViewById<android.widget.TextView>(R.id.registrationPhone).text.toString())
        // An unknown phone asks for a name before the code; the profile then shows it, and the
        // stored client keeps the bare digits.
        activity.input(CLIENT_NAME).editView.setText("Boris")
        activity.click(R.id.registrationButton)
        activity.enter()
        idleUntil { activity.getCurrentFragment() is ProfileFragment && activity.shows("Boris") }
        assertTrue(UserPref.sessionId!!.startsWith("session-"))
        assertEquals("9007654321", UserPref.client?.phone?.number)
        assertTrue(activity.shows("+1 (900) 765-4321"))
    }

    @Test
    fun editingTheNameSavesItOnTheServer() {
        val activity = profile("session-anna")
        idleUntil { activity.shows("Anna") }
        // The toolbar's last view starts editing on the first click and saves on the second, which
        // sends exactly one client/update request.
        val edit = activity.screen().findViewById<LinearLayout>(R.id.toolbarContainer).let { it.getChildAt(it.childCount - 1) }
        edit.performClick()
        activity.input(CLIENT_NAME).editView.setText("Anna K")
        edit.performClick()
        idleUntil { UserPref.client?.name == "Anna K" }
        assertEquals(1, requests("client/update"))
        assertTrue(activity.shows("Anna K"))
    }

    @Test
    fun anAddedAddressShowsInTheList() {
        val activity = profile("session-anna")
        idleUntil { activity.shows("Anna") }
        // Opens the addresses list, then adds an address through the edit screen with street,
        // house and the second type option, Work.
        activity.input(TextDataModelName.CLIENT_ADDRESSES).performClick()
        idleUntil { activity.getCurrentFragment() is AddressesFragment && activity.shows("Home\nMain Street, 12, 5") }
        activity.click(R.id.addressesAdd)
        idleUntil { activity.getCurrentFragment() is v2.ProfileEditFragment }
        activity.input(TextDataModelName.STREET).editView.setText("Baker Street")
        activity.input(TextDataModelName.HOME).editView.setText("221")
        activity.input(TextDataModelName.ADDRESS_TYPE).selectItem(1, true)
        assertEquals("Work", activity.input(TextDataModelName.ADDRESS_TYPE).getTextValue())
        AppTest.screenshot(activity.screen(), "screens/address.png")
        activity.click(R.id.address_details_button)
        idleUntil { activity.getCurrentFragment() is AddressesFragment && activity.shows("Baker Street, 221") }
        AppTest.screenshot(activity.screen(), "screens/addresses.png")
        // The new address is the list's last row; reopening it must show the saved type.
        activity.screen().findViewById<LinearLayout>(R.id.addressesList).let { it.getChildAt(it.childCount - 1) }.performClick()
        idleUntil { activity.getCurrentFragment() is v2.ProfileEditFragment }
        assertEquals("Work", activity.input(TextDataModelName.ADDRESS_TYPE).getTextValue())
    }

    @Test
    fun theBonusHistoryLoadsItsNextPageAtItsEnd() {
        val activity = profile("session-anna")
        idleUntil { activity.shows("Anna") }
        activity.input(TextDataModelName.CLIENT_BALANCE_BONUSES).performClick()
        val list = { activity.screen().findViewById<RecyclerView>(R.id.bonusesRecycler) }
        // The first page holds 10 entries; scrolling to the tenth reaches the end and loads a page
        // of 2 more, for 12 entries in two requests.
        idleUntil { activity.getCurrentFragment() is BonusesFragment && list().adapter!!.itemCount == 10 }
        AppTest.screenshot(activity.screen(), "screens/bonuses.png")
        list().scrollToPosition(9)
        idleUntil { list().adapter!!.itemCount == 12 }
        assertEquals(2, requests("client/bonuses"))
    }

    @Test
    fun aBonusCardReboundFromTodaysCountdownsShowsTheNewReportsDates() {
        // A bare activity is enough to inflate and bind one bonus card outside the app's screens.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val card = LayoutInflater.from(activity).inflate(R.layout.item_bonus, null) as BonusItemView
        val label = { id: Int -> card.findViewById<View>(id).findViewById<TextView>(R.id.custom_icon_date_text).text.toString() }
        val soon = Date(System.currentTimeMillis() + 30_000)
        // The first report is due in 30 seconds; rebinding with the second and idling 3 seconds
        // checks that nothing left from the first binding overwrites the new labels.
        card.bind(BonusReport(sum = 100.0, dateAvailable = soon, dateExpire = soon))
        // This report passes no dateExpire, and the expiry label must read Never expires.
        card.bind(BonusReport(sum = 100.0, dateAvailable = Date(System.currentTimeMillis() + 5 * 86_400_000L)))
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(3))
        // The label itself is the failure message, so a wrong text shows in the report.
        assertTrue(label(R.id.itemBonusDateAvailable), label(R.id.itemBonusDateAvailable).startsWith("Available from"))
        assertEquals("Never expires", label(R.id.itemBonusDateExpire))
    }

    @Test
    fun theCardScreenDrawsTheClientsCode() {
        val activity = profile("session-anna")
        idleUntil { activity.shows("Anna") }
        activity.input(TextDataModelName.CLIENT_CARD).performClick()
        idleUntil { activity.getCurrentFragment() is CardFragment }
        val bitmap = (activity.screen().findViewById<ImageView>(R.id.cardImage).drawable as BitmapDrawable).bitmap
        // Copies the bitmap's pixels and decodes them as a QR code with ZXing, so the test checks
        // the drawn code itself.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals("NN-CLIENT-7", read.text)
        AppTest.screenshot(activity.screen(), "screens/card.png")
    }

    @Test
    fun loggingOutReturnsToTheLoginScreenAndClearsTheSession() {
        val activity = profile("session-anna")
        idleUntil { activity.shows("Anna") }
        // The user button asks for confirmation; accepting returns to login and clears both
        // session and client.
        activity.click(R.id.userButton)
        assertEquals("Log out of your account?", message())
        press(ShadowDialog.getLatestDialog())
        idleUntil { activity.getCurrentFragment() is LoginFragment }
        assertNull(UserPref.sessionId)
        assertNull(UserPref.client)
    }
}
