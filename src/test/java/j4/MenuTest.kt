/*
 * Tests the food menu that MainActivity opens, at a screen size of 360dp by 800dp. Each test calls
 * open, which serves the possibly edited server text, starts the activity and waits for food
 * cards. The test then taps category chips, card counters, parameter chips and favourite icons. It
 * checks the adapter rows, the basket button text, the basket items and the preferences. The
 * helpers look up views again on every call from the current fragment, so they keep working after
 * the menu is replaced by the options, basket or sales screen.
 */
package j4

import a3.BasketFragment
import a5.SaleFragment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.FavoritePref
import com.norneno.data.pref.PolicyPref
import com.norneno.domain.cache.BranchDataCache
import com.norneno.presentation.feature.main.activity.MainActivity
import com.norneno.presentation.feature.menu.view.FoodItemView
import com.norneno.presentation.feature.modifiers.ModifiersFragment
import com.norneno.presentation.feature.modifiers.view.BaseModifierItemView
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
import testing.AppTest
import java.time.Duration

/** The menu, the food options and the sales tab, reached from MainActivity against the shop server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class MenuTest : AppTest() {

    /**
     * Set only by open, so every test must call open before any helper that reads it.
     */
    private lateinit var activity: MainActivity

    /**
     * The order matters: serve, locate and privacyAccept come before start, so the activity starts
     * with them already in place. The default edit returns its input, so the text is served
     * unchanged.
     */
    private fun open(edit: (String) -> String = { it }) {
        serve(edit)
        locate()
        PolicyPref.privacyAccept = true
        activity = start().get()
        // Both conditions are needed, because branch data can be present before the RecyclerView
        // has attached any FoodItemView child.
        idleUntil { BranchDataCache.getBranchData() != null && cards().isNotEmpty() }
    }

    /**
     * Throws if there is no current fragment or it has no view yet, which fails the test at once
     * rather than returning stale views.
     */
    private fun screen() = activity.getCurrentFragment()!!.requireView() as ViewGroup

    /**
     * Only children that are attached at the time count, so cards scrolled off screen are missing.
     * When the list is absent, the result is empty instead of an exception, so idleUntil can keep
     * polling during startup.
     */
    private fun cards() = screen().findViewById<RecyclerView?>(R.id.menu_list)?.childViews.orEmpty().filterIsInstance<FoodItemView>()

    /**
     * Throws when no attached card has that food name. If there are duplicates, the first attached
     * one wins: Borscht sits under three headers.
     */
    private fun card(name: String) = cards().first { it.food?.name == name }

    private fun chips() = screen().findViewById<ViewGroup>(R.id.menu_categories).childViews.filterIsInstance<TextView>()

    /**
     * Waits for an exact, ordered match of the attached card names. For example, "Drinks" must
     * show exactly Kvass then Lemonade; any extra visible food keeps the wait going.
     */
    private fun choose(category: String, vararg foods: String) {
        chips().first { it.text == category }.performClick()
        idleUntil { cards().map { it.food?.name } == foods.toList() }
    }

    /**
     * The view must contain a child with that id, otherwise performClick is called on null and
     * throws.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    private fun text(id: Int) = screen().findViewById<TextView>(id).text.toString()

    /**
     * Reads the adapter's items rather than the attached views, so the whole menu is covered. Food
     * items become their names. Other items are kept as they are and are compared with header
     * titles such as "Recommended".
     */
    private fun rows() = (screen().findViewById<RecyclerView>(R.id.menu_list).adapter as MenuListAdapter).items.map { (it as? Food)?.name ?: it }

    /** The options screen's row of [name], scrolled to. */
    private fun row(name: String): BaseModifierItemView {
        // Positions are scrolled one at a time, and the main looper runs for 50 ms so that each
        // one is laid out. Without that, findViewByPosition can return null for a row that exists.
        // Rows that are not BaseModifierItemView, such as headers, are skipped.
        val list = screen().findViewById<RecyclerView>(R.id.modifiers_list)
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val view = list.layoutManager!!.findViewByPosition(i)
            if (view is BaseModifierItemView && name in texts(view)) return view
        }
        throw AssertionError("no row $name")
    }

    @Test
    fun theMenuShowsTheStubsCategoriesAndFoods() {
        open()
        screenshot(activity.window.decorView, "screens/menu.png")
        assertEquals(listOf("Recommended", "Popular", "Soups", "Dumplings", "Pizza", "Drinks"), chips().map { it.text })
        // Each header is followed by its foods, so a food can appear more than once: Borscht is
        // listed under Recommended, Popular and Soups.
        val menu = listOf("Recommended", "Borscht", "Popular", "Borscht", "Lemonade", "Soups", "Borscht", "Dumplings",
            "Pelmeni", "Pizza", "Margherita", "Drinks", "Kvass", "Lemonade")
        assertEquals(menu, rows())
        assertEquals(listOf("Delivery", "0", "minimum order"), texts(screen().findViewById(R.id.menu_header)))
        // The card's texts in on-screen order: name, description, tag, weight, price and the add
        // button.
        assertEquals(listOf("Borscht", "Beetroot soup with beef, sour cream and dill.", "Hot", "350 g", "250", "Add"), texts(card("Borscht")))

        card("Borscht").click(R.id.food_item_macros)
        // Waits until the macros dialog shows both value and label pairs. Then press acts on that
        // dialog.
        idleUntil { texts(ShadowDialog.getLatestDialog().window!!.decorView).containsAll(listOf("180", "Calories, kcal", "16", "Carbohydrates, g")) }
        press(ShadowDialog.getLatestDialog())

        choose("Drinks", "Kvass", "Lemonade")
        // Tapping the chip that is already selected must bring back the full menu, which is
        // checked by comparing rows with menu again.
        chips().first { it.text == "Drinks" }.performClick()
        idleUntil { rows() == menu }
    }

    @Test
    fun plusAndMinusOnACardChangeTheBasketAndTheButtonsSum() {
        open { it.replace("MENU_BOTTOM", "SIDE_MENU") }
        // One Borscht at 250, then plus gives 2 × 250 = 500, then minus returns to 250.
        card("Borscht").click(R.id.counterBasket)
        idleUntil { text(R.id.custom_menu_basket_button) == "In basket: 1 item 250" }
        card("Borscht").click(R.id.counterPlusHorizontalContainer)
        idleUntil { text(R.id.custom_menu_basket_button) == "In basket: 2 items 500" }
        card("Borscht").click(R.id.counterMinusHorizontalContainer)
        idleUntil { text(R.id.custom_menu_basket_button) == "In basket: 1 item 250" }

        // a food whose only modifiers are a required single choice goes to the basket with the first
        choose("Drinks", "Kvass", "Lemonade")
        card("Kvass").click(R.id.counterBasket)
        // 370 is 250 for Borscht plus 120 for one Kvass.
        idleUntil { text(R.id.custom_menu_basket_button) == "In basket: 2 items 370" }
        card("Kvass").click(R.id.counterPlusHorizontalContainer)
        // Waits on the card's own counter, because the second Kvass changes the count shown there.
        idleUntil { card("Kvass").findViewById<TextView>(R.id.counterCountHorizontal).text == "2" }
        // Kvass is the last item because it was added after Borscht.
        val kvass = activity.basket.getItems().last()
        assertEquals(2, kvass.count)
        // single fails unless Kvass has exactly one modifier category. Only modifiers with a count
        // above zero are kept.
        assertEquals(listOf("Chilled"), kvass.chosenParameter.categoryModifiers.single().modifiers!!.filter { it!!.count > 0 }.map { it!!.name })

        screen().findViewById<View>(R.id.custom_menu_basket_button).performClick()
        idleUntil { activity.getCurrentFragment() is BasketFragment }
    }

    @Test
    fun aChangedParameterChangesTheCardsPrice() {
        // The same edit pattern as elsewhere, here turning off the two-column layout before start.
        open { it.replace("\"itemsInTwoColumns\": true", "\"itemsInTwoColumns\": false") }
        choose("Dumplings", "Pelmeni")
        val pelmeni = card("Pelmeni")
        pelmeni.findViewById<ViewGroup>(R.id.food_item_menu_parameter).childViews.filterIsInstance<TextView>()
            .first { it.text == "20 pcs" }.performClick()
        // After choosing "20 pcs", the first two footer texts must become 550 and 600.
        idleUntil { texts(pelmeni.findViewById(R.id.child_footer)).take(2) == listOf("550", "600") }
        card("Pelmeni").click(R.id.counterBasket)
        idleUntil { activity.basket.getCount() == 1 }
        // The item added must carry parameterId 3, which is the 20 pcs choice made on the card.
        assertEquals(3, activity.basket.getItems().single().parameterId)
    }

    @Test
    fun aFoodWithModifiersOpensItsOptionsWithTheRequiredChoiceMadeAndAddsItWithThem() {
        open()
        choose("Pizza", "Margherita")
        card("Margherita").click(R.id.counterBasket)
        // Waits for both the fragment type and a FoodItemView among the root's children, so the
        // options screen has been built before rows are searched.
        idleUntil { activity.getCurrentFragment() is ModifiersFragment && screen().childViews.any { it is FoodItemView } }
        assertTrue(row("Thin").isSelected)
        // The price with the preselected Thin base is 450.
        assertEquals("Add 450", text(R.id.custom_menu_basket_button))
        row("Thick").performClick()
        row("Ham").performClick()
        // Thick and Ham together add 110: 450 + 110 = 560.
        idleUntil { text(R.id.custom_menu_basket_button) == "Add 560" }
        // Within a required single choice, picking Thick deselects Thin.
        assertTrue(row("Thick").isSelected && !row("Thin").isSelected)
        screenshot(activity.window.decorView, "screens/options.png")

        screen().findViewById<View>(R.id.custom_menu_basket_button).performClick()
        idleUntil { activity.getCurrentFragment() is MenuFragment }
        val pizza = activity.basket.getItems().single()
        assertEquals("Margherita" to 1, pizza.name to pizza.count)
        // flatMap joins every category's modifiers, so the chosen ones are listed in category
        // order.
        assertEquals(listOf("Thick", "Ham"), pizza.chosenParameter.categoryModifiers.flatMap { it.modifiers!! }.filter { it!!.count > 0 }.map { it!!.name })
    }

    @Test
    fun aFavouriteShowsInTheFavouritesCategory() {
        open()
        choose("Dumplings", "Pelmeni")
        card("Pelmeni").click(R.id.food_item_favorite)
        idleUntil { "Favorites" in chips().map { it.text } }
        choose("Favorites", "Pelmeni")
        // The favourites preference now holds 11, the id of the Pelmeni that was favourited.
        assertEquals(listOf(11), FavoritePref.favorites)

        card("Pelmeni").click(R.id.food_item_favorite)
        // Removing the only favourite drops the Favorites chip, and the list starts again with
        // Recommended.
        idleUntil { "Favorites" !in chips().map { it.text } && rows().first() == "Recommended" }
    }

    @Test
    fun theSalesTabListsTheStubsOffers() {
        open()
        activity.showMenuType(MenuTypeItem.SALE)
        // Waits for the sales fragment to have at least one child before reading its names.
        idleUntil { activity.getCurrentFragment() is SaleFragment && screen().childCount > 0 }
        val names = screen().childViews.filter { it.id == R.id.sales_item_name }
        assertEquals(listOf("Lunch deal", "Free kvass"), names.map { (it as TextView).text })
        val description = screen().childViews.first { it.id == R.id.sales_item_description }
        // The description starts collapsed at zero height. Tapping the container must give it a
        // height above zero.
        assertEquals(0, description.height)
        screen().childViews.first { it.id == R.id.sales_item_container }.performClick()
        idleUntil { description.height > 0 }
        screenshot(activity.window.decorView, "screens/sales.png")
    }
}
