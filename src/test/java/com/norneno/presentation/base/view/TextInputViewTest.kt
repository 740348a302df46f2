/*
 * Checks TextInputView in its EDIT, TEXT, CHECKBOX and SPINNER modes on a real activity.
 * applyInputType comes first in each test, because it decides which inner view the later calls act
 * on. Values are read back through getTextValue, which gives a plain form that does not depend on
 * the display: bare phone digits, trimmed text, a boolean as text, or the chosen item.
 */
package com.norneno.presentation.base.view

import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.inputView.TextInputView
import input.FieldSpinnerListener
import input.InputViewType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import q5.PhoneMask

@RunWith(RobolectricTestRunner::class)
class TextInputViewTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val input = TextInputView(activity)

    @Test
    fun thePhoneMaskFormatsWhatIsTypedAndReportsTheBareNumber() {
        val reported = mutableListOf<String>()
        input.applyInputType(InputViewType.EDIT)
        // The # slots of the mask take typed digits one by one and the +7 prefix is fixed, so
        // "91234" fills the first five slots.
        input.phoneWatcher = PhoneMask(input.editView, "+7 (###) ###-##-##")
        input.valueListener = { reported += it }

        input.editView.setText("91234")
        assertEquals("+7 (912) 34", input.editView.text.toString())
        // setValue with a full number, prefix included, fills all ten slots. getTextValue and the
        // value listener both return the unformatted +79123456789.
        input.setValue("+79123456789")
        assertEquals("+7 (912) 345-67-89", input.editView.text.toString())
        assertEquals("+79123456789", input.getTextValue())
        assertEquals("+79123456789", reported.last())
        // clear empties the field, and the value becomes an empty string.
        input.clear()
        assertEquals("", input.getTextValue())
    }

    @Test
    fun switchingTypesCarriesTheTextAndEachTypeReportsItsOwnValue() {
        input.applyInputType(InputViewType.EDIT)
        // Surrounding spaces are trimmed from the reported value, and switching to TEXT keeps the
        // same text.
        input.editView.setText(" Anna ")
        assertEquals("Anna", input.getTextValue())
        input.applyInputType(InputViewType.TEXT)
        assertEquals("Anna", input.getTextValue())

        val checks = mutableListOf<Boolean>()
        input.applyInputType(InputViewType.CHECKBOX)
        // The checkbox starts unchecked. A click on the whole view toggles it and notifies the
        // select listener with true.
        input.setSelectListener { checks += it }
        assertEquals("false", input.getTextValue())
        input.performClick()
        assertEquals("true", input.getTextValue())
        assertEquals(listOf(true), checks)
    }

    @Test
    fun aSpinnerTakesOnlyItsOwnItemsAndTellsItsListener() {
        val selected = mutableListOf<Pair<String?, Int>>()
        input.applyInputType(InputViewType.SPINNER)
        input.setItems(listOf("Home", "Work"), object : FieldSpinnerListener {
            override fun onSelect(selectItem: String?, selectPosition: Int) { selected += selectItem to selectPosition }
        }, false)

        // "Work" is in the item list and is selected at position 1. "Gym" is not in the list, so
        // it is ignored and the listener is not called a second time.
        input.setValue("Work")
        input.setValue("Gym")
        assertEquals("Work", input.getTextValue())
        assertEquals(listOf<Pair<String?, Int>>("Work" to 1), selected)
    }

    @Test
    fun onlyAPasswordGetsTheShowToggleAndAFieldInAFormOffersNext() {
        input.applyInputType(InputViewType.EDIT)
        val icon = input.findViewById<View>(R.id.text_input_icon)
        // The URI type has no show toggle, so clicking the icon leaves the input type unchanged.
        // For a password type, the click switches to the visible-password variation.
        val address = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        input.setInputTypeEdit(address)
        icon.performClick()
        assertEquals(address, input.editView.inputType)
        input.setInputTypeEdit(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        icon.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, input.editView.inputType)

        // Once the field is bound inside a parent layout, its IME action is Next.
        input.bindImeOptions(LinearLayout(activity))
        assertEquals(EditorInfo.IME_ACTION_NEXT, input.editView.imeOptions and EditorInfo.IME_MASK_ACTION)
    }
}
