/*
 * Drives MainActivity under Robolectric through the menu, the basket and the order form, then
 * checks what the screens show and what the server received. Each test starts with open, which
 * sets the server answers, the location, the district and privacy consent before the activity
 * starts, then waits for the first menu cards and the version dialog. add clicks food cards into
 * the basket and opens BasketFragment, and order moves on to CartFragment and fills its
 * TitleListView rows. Every click starts asynchronous work, so each step waits with idleUntil on a
 * visible result instead of a fixed time. dialog compares the latest dialog before and after an
 * action, so an older dialog is never taken for the new one.
 */
package a3

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.locations.PhoneFormat
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.PolicyPref
import com.norneno.data.pref.UserPref
import com.norneno.presentation.base.view.titlelist.TitleListView
import com.norneno.presentation.feature.main.activity.MainActivity
import com.norneno.presentation.feature.menu.view.FoodItemView
import j4.MenuFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import p1.childViews
import q3.OrderHistoryFragment
import t2.CartFragment
import testing.AppTest
import java.time.Duration

/** The basket and the order form, filled from the menu, against the shop server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp")
class BasketTest : AppTest() {

    /**
     * Set by open. Every helper reaches the current fragment through it, so open must run first in
     * each test.
     */
    private lateinit var activity: MainActivity

    /** The menu for a new customer, or for the client Anna, once the start's update dialog is closed. */
    private fun open(anna: Boolean, edit: (String) -> String = { it }) {
        // The edit lambda goes to serve before start, so whatever it changes is in place before
        // the activity makes its first requests.
        serve(edit)
        locate()
        // The district comes from the city that locate set, so locate must come first. The !!
        // calls throw if no city or no districts were set.
        LocationPref.district = LocationPref.city!!.districts!!.first()
        PolicyPref.privacyAccept = true
        // Only the client tests save a session id. Without it the order form asks for a name, as
        // the new customer test shows.
        if (anna) UserPref.saveSessionId("session-anna")
        activity = start().get()
        // Waits for both the first food cards and a dialog whose message starts with "Version
        // 1.1". That dialog is then dismissed so it is not read as the dialog of a later step.
        idleUntil { cards().isNotEmpty() && message()?.startsWith("Version 1.1") == true }
        ShadowDialog.getLatestDialog().dismiss()
    }

    /**
     * The !! throws if no fragment is shown. requireView throws if the fragment's view is not
     * created yet. Callers therefore wait with idleUntil before using the result.
     */
    private fun screen() = activity.getCurrentFragment()!!.requireView() as ViewGroup

    /**
     * Only the cards that menu_list currently holds as children are found. The nullable lookup and
     * orEmpty give an empty list when the current screen has no menu_list.
     */
    private fun cards() = screen().findViewById<RecyclerView?>(R.id.menu_list)?.childViews.orEmpty().filterIsInstance<FoodItemView>()

    /** Each food (category to food) into the basket with its card's button, then the basket. */
    private fun add(vararg foods: Pair<String, String>) {
        // For each pair: click the category tab, wait for the food's card, click its basket
        // button, then wait until the basket model holds the food. This way the next click never
        // races the previous add.
        for ((category, food) in foods) {
            // The tab is matched by its exact text among the TextView children of menu_categories.
            // first throws if no tab has that text.
            screen().findViewById<ViewGroup>(R.id.menu_categories).childViews.first { it is TextView && it.text == category }.performClick()
            idleUntil { cards().any { it.food?.name == food } }
            cards().first { it.food?.name == food }.findViewById<View>(R.id.counterBasket).performClick()
            // Waiting on activity.basket, not on the card, ties the step to the model that the
            // basket screen reads.
            idleUntil { activity.basket.getItems().any { it.name == food } }
        }
        // The basket is opened through the menu type, and the wait for BasketFragment comes before
        // any row lookup.
        activity.showMenuType(MenuTypeItem.BASKET)
        idleUntil { activity.getCurrentFragment() is BasketFragment }
    }

    private fun text(id: Int) = screen().findViewById<TextView>(id).text.toString()

    /**
     * A row is a direct child of basket_list with id -1 (View.NO_ID) whose name view shows the
     * food, so children that have an id are skipped. The cast throws if the match is not a
     * ViewGroup.
     */
    private fun row(food: String) = screen().findViewById<ViewGroup>(R.id.basket_list).childViews
        .first { it.id == -1 && it.findViewById<TextView?>(R.id.basket_item_name)?.text == food } as ViewGroup

    /**
     * Each press records the basket count and waits until it differs, so times = 3 gives three
     * separate changes. A button that leaves the count unchanged would never satisfy the wait.
     */
    private fun press(food: String, button: Int, times: Int = 1) = repeat(times) {
        val count = activity.basket.getCount()
        row(food).findViewById<View>(button).performClick()
        idleUntil { activity.basket.getCount() != count }
    }

    /** The message of the dialog that [action] brings up. */
    private fun dialog(action: () -> Unit): String? {
        // The latest dialog is saved first so the wait below needs a different dialog that is
        // showing. A message left over from an older dialog is never returned.
        val before = ShadowDialog.getLatestDialog()
        action()
        idleUntil { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
        return message()
    }

    @Test
    fun theBasketShowsTheFoodsFromTheMenuWithTheirSumsAndChangesWithTheCounters() {
        open(anna = false)
        add("Soups" to "Borscht", "Dumplings" to "Pelmeni")
        // the lunch deal takes 10% off the borscht
        idleUntil { text(R.id.footer_basket_total) == "525" }
        assertEquals(listOf("550", "25"), listOf(text(R.id.footer_basket_sum), text(R.id.footer_basket_discount)))
        val list = screen().findViewById<View>(R.id.basket_list)
        assertTrue(texts(list).toString(), texts(list).containsAll(listOf("Borscht", "350 g", "Lunch deal −10%", "1 × 250 = 250",
            "Pelmeni", "10 pcs", "1 × 300 = 300")))
        screenshot(activity.window.decorView, "screens/basket.png")

        press("Pelmeni", R.id.counterPlusHorizontalContainer)
        // One more Pelmeni gives 525 + 300 = 825, and its row reads 2 × 300.
        idleUntil { text(R.id.footer_basket_total) == "825" && "2 × 300 = 600" in texts(list) }
        press("Borscht", R.id.counterMinusHorizontalContainer)
        // Minus on the single Borscht removes its row. The total loses its 250 and its 25
        // discount: 825 − 250 + 25 = 600.
        idleUntil { text(R.id.footer_basket_total) == "600" && "Borscht" !in texts(list) }
        // The 2 left are both Pelmeni, so getCount counts units, not rows.
        assertEquals(2, activity.basket.getCount())

        screen().findViewById<View>(R.id.basket_clear).performClick()
        // The clear button asks first, and the dialog must be pressed before the empty view can
        // appear.
        press(ShadowDialog.getLatestDialog())
        idleUntil { screen().findViewById<View>(R.id.basket_empty).isShown }
        assertTrue(activity.basket.isEmpty())
    }

    @Test
    fun aPromoCodeFromTheServerLowersTheTotalAndAWrongOneShowsItsError() {
        open(anna = false)
        add("Dumplings" to "Pelmeni")
        // apply types the code and clicks apply without waiting. Callers wait on the dialog or on
        // the total.
        fun apply(code: String) {
            screen().findViewById<EditText>(R.id.basket_promo_code_edit).setText(code)
            screen().findViewById<View>(R.id.basket_promo_code_apply).performClick()
        }
        // WINTER is refused with an error dialog, which is closed before the next code is tried.
        assertEquals("Promo code WINTER is not valid", dialog { apply("WINTER") })
        press(ShadowDialog.getLatestDialog())
        // The lower-case code is accepted: 300 less 45 (15 % of 300) gives 255.
        apply("spring15")
        idleUntil { text(R.id.footer_basket_total) == "255" }
        assertEquals("45", text(R.id.footer_basket_discount))
        // Once a code is accepted, the promo entry is no longer shown.
        assertTrue(!screen().findViewById<View>(R.id.footer_basket_promo_container).isShown)
    }

    @Test
    fun aBasketFromTheOffersSumIsOfferedItsGiftWhichLandsInTheBasket() {
        open(anna = false)
        add("Dumplings" to "Pelmeni")
        // Three more presses make 4 × 300 = 1200, over the offer's 1000, and the gift dialog comes
        // up during them.
        assertEquals("A kvass as a gift with any order from 1000.", dialog { press("Pelmeni", R.id.counterPlusHorizontalContainer, 3) })
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("Free kvass", "Kvass", "Add")))
        press(dialog)
        idleUntil { activity.basket.getItems().any { it.isFreeItem } }
        val gift = activity.basket.getItems().single { it.isFreeItem }
        // The gift line is Kvass from offer 2, one unit.
        assertEquals(Triple("Kvass", 2, 1), Triple(gift.name, gift.offerId, gift.count))
        idleUntil { texts(screen()).containsAll(listOf("Kvass", "Gift")) }
        // The free Kvass adds nothing, so the total stays 4 × 300 = 1200.
        assertEquals("1200", text(R.id.footer_basket_total))
    }

    /** The order form from the basket; [values] typed into its rows. */
    private fun order(vararg values: Pair<TextDataModelName, String>): List<TitleListView> {
        screen().findViewById<View>(R.id.basket_order).performClick()
        idleUntil { activity.getCurrentFragment() is CartFragment }
        // Only direct TitleListView children of the form screen are used. Each value is offered to
        // every form, so callers need not know which form holds the row.
        val forms = screen().childViews.filterIsInstance<TitleListView>()
        values.forEach { (name, value) -> forms.forEach { it.setValue(name, value) } }
        return forms
    }

    /**
     * Returns the message of the dialog that follows sending, whether a refusal or the
     * confirmation.
     */
    private fun send() = dialog { screen().findViewById<View>(R.id.cart_send).performClick() }

    @Test
    fun aNewCustomersOrderWithAnEmptyRequiredFieldIsRefusedWithTheFieldMarkedAndGoesThroughOnceFilled() {
        open(anna = false)
        add("Soups" to "Borscht")
        val forms = order(TextDataModelName.SENDER_PHONE_NUMBER to "9001234567", TextDataModelName.STREET to "Elm Street",
            TextDataModelName.HOME to "12", TextDataModelName.PAYMENT_TYPE to "Online")
        // With the name empty, sending is refused, and the name's edit view carries the same error
        // text.
        assertEquals("Please enter your name.", send())
        val name = forms.first().views.entries.first { it.key.modelName == TextDataModelName.SENDER_NAME }.value
        assertEquals("Please enter your name.", name.inputView().editView.error)
        // requests counts calls to orders/create. Zero shows the refusal came from the app before
        // any request.
        assertEquals(0, requests("orders/create"))

        press(ShadowDialog.getLatestDialog())
        forms.first().setValue(TextDataModelName.SENDER_NAME, "Bob")
        assertEquals("Your order A-5 is placed.", send())
        // Only the payment part of the single placed order is checked here.
        val placed = server!!.placed.single().getAsJsonObject("payment")
        assertEquals("online" to "WAITING_FOR_PAYMENT", placed.get("type").asString to placed.get("status").asString)
        // For a new customer the basket is emptied and the app goes back to MenuFragment. A client
        // goes to the order history instead, as below.
        assertTrue(activity.basket.isEmpty() && activity.getCurrentFragment() is MenuFragment)
    }

    @Test
    fun aPlacedOrderReachesTheServerForTheClientAndEmptiesTheBasket() {
        open(anna = true)
        add("Soups" to "Borscht")
        val forms = order(TextDataModelName.STREET to "Elm Street", TextDataModelName.HOME to "12", TextDataModelName.PAYMENT_TYPE to "Cash")
        // Google Pay's stand-in answers "not available"
        assertEquals(listOf("Cash", "Card on receipt", "Online"), forms.last().spinnerItemsCreator!!(TextDataModelName.PAYMENT_TYPE))
        // the client's name and phone are filled in
        assertTrue(forms.flatMap { texts(it) }.containsAll(listOf("Anna", "9001234567", "As soon as possible", "Cash")))
        // A fixed one-second idle lets the form settle before the screenshot.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        screenshot(activity.window.decorView, "screens/order.png")
        assertEquals("Your order A-5 is placed.", send())
        val placed = server!!.placed.single()
        assertEquals("cash", placed.getAsJsonObject("payment").get("type").asString)
        // Items go out with parameterId, name, price and count only. Any change to the item JSON
        // breaks this exact string.
        assertEquals("[{\"parameterId\":1,\"name\":\"Borscht\",\"price\":250.0,\"count\":1}]",
            placed.getAsJsonObject("cartOrder").get("items").toString())
        assertTrue(activity.basket.isEmpty())
        // For a client the app moves on to OrderHistoryFragment, which must list the new order
        // A-5.
        idleUntil { activity.getCurrentFragment() is OrderHistoryFragment && "A-5" in texts(screen()) }
    }

    @Test
    fun theClientsPhoneIsShownInTheMaskOfItsFormatAndPassesWhileATooShortOneIsRefused() {
        open(anna = true)
        // as the location screen keeps the formats of the locations it loaded
        LocationPref.phoneFormats = listOf(PhoneFormat("1", "+1 (###) ###-####", "^\\+1\\d{10}$"))
        add("Soups" to "Borscht")
        val forms = order(TextDataModelName.STREET to "Elm Street", TextDataModelName.HOME to "12", TextDataModelName.PAYMENT_TYPE to "Cash")
        // The stored digits 9001234567 fill the mask's # marks in order: +1 (900) 123-4567.
        assertTrue(texts(forms.first()).toString(), "+1 (900) 123-4567" in texts(forms.first()))
        forms.first().setValue(TextDataModelName.SENDER_PHONE_NUMBER, "900123")
        // 900123 gives +1900123, only 6 digits after +1 where the pattern needs 10, so sending is
        // refused.
        assertEquals("Please enter your phone number.", send())
        press(ShadowDialog.getLatestDialog())
        forms.first().setValue(TextDataModelName.SENDER_PHONE_NUMBER, "9001234567")
        assertEquals("Your order A-5 is placed.", send())
        // The phone is saved as the prefix plus the digits, without the mask, and +19001234567
        // matches ^\+1\d{10}$.
        assertEquals("+19001234567", UserPref.user.getData(TextDataModelName.SENDER_PHONE_NUMBER))
    }

    @Test
    fun aPreOrderAtTheEarliestTimeTheFormProposesGoesThrough() {
        open(anna = true)
        add("Soups" to "Borscht")
        val forms = order(TextDataModelName.STREET to "Elm Street", TextDataModelName.HOME to "12", TextDataModelName.PAYMENT_TYPE to "Cash")
        (forms.flatMap { it.inputViews.entries }.first { it.key.modelName == TextDataModelName.PRE_ORDER_DELIVER_TO }.value as View).performClick()
        press(ShadowDialog.getLatestDialog())
        (ShadowDialog.getLatestDialog() as android.app.TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("Your order A-5 is placed.", send())
        // A pre-order adds preOrderTime to the placed order.
        assertTrue(server!!.placed.single().has("preOrderTime"))
    }

    @Test
    fun afterAnOrderPaidWithBonusesTheBasketOffersTheBalanceLeftAndASecondOrderWithItGoesThrough() {
        // The replace changes the balance only if the served text holds exactly "balance": 120.0.
        open(anna = true) { it.replace("\"balance\": 120.0", "\"balance\": 400.0") }
        // 300 of the 400 paid for the first, the 100 left offered for the second
        for ((number, offered) in listOf("A-5" to 300, "A-6" to 100)) {
            add("Dumplings" to "Pelmeni")
            // Waits for the offered amount. In the second round it must already reflect the 100
            // left after the first order.
            idleUntil { text(R.id.footer_basket_bonus_text).startsWith("Pay with bonuses: $offered") }
            screen().findViewById<View>(R.id.footer_basket_bonus_switch).performClick()
            order(TextDataModelName.STREET to "Elm Street", TextDataModelName.HOME to "12", TextDataModelName.PAYMENT_TYPE to "Cash")
            assertEquals("Your order $number is placed.", send())
            // The confirmation is closed and the menu reopened, so the next round starts from the
            // menu as open left it.
            press(ShadowDialog.getLatestDialog())
            activity.showMenuType(MenuTypeItem.MENU)
            idleUntil { cards().isNotEmpty() }
        }
    }

    @Test
    fun anOrderForMoreThanTheStockShowsTheStockMessage() {
        open(anna = true)
        add("Soups" to "Borscht")
        // One in the basket plus two presses makes 3 Borscht, one more than the 2 left.
        press("Borscht", R.id.counterPlusHorizontalContainer, times = 2)
        order(TextDataModelName.STREET to "Elm Street", TextDataModelName.HOME to "12", TextDataModelName.PAYMENT_TYPE to "Cash")
        assertEquals("Only 2 of Borscht left, you asked for 3.", send())
        // A refused order is not placed, and the basket keeps all 3.
        assertTrue(server!!.placed.isEmpty() && activity.basket.getCount() == 3)
    }
}
