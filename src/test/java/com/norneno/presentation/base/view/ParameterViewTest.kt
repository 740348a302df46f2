/*
 * Checks the last cell of ParameterView on a real activity. It acts as an options button while the
 * food has modifiers, and as a parameter cell once the modifiers are gone. Clicks are recorded in
 * chosen: parameter ids come from listener, and "options" comes from modifierListener.
 */
package com.norneno.presentation.base.view

import androidx.appcompat.app.AppCompatActivity
import com.norneno.data.dto.foods.FoodParameter
import com.norneno.data.pref.SettingsPref
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParameterViewTest {

    @Test
    fun theLastCellChoosesItsParameterAgainOnceTheOptionsButtonIsGone() {
        SettingsPref.clear()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val view = ParameterView(activity)
        val chosen = mutableListOf<Any>()
        view.listener = { chosen += it.parameterId }
        view.modifierListener = { chosen += "options" }
        // the combined view first, then one cell a column
        val cells = view.childCount - 1
        val parameters = (1..cells).map { FoodParameter(parameterId = it, fullDescription = "$it") }

        // With one parameter fewer than there are cells and isHaveModifier set, the last cell is
        // the options button, and its click records "options".
        view.setParameters(parameters.dropLast(1), parameters[0], isHaveModifier = true, isModifierMode = false)
        view.getChildAt(cells).performClick()
        // With all parameters and no modifiers, the last cell holds parameter number cells, and
        // its click records that id.
        view.setParameters(parameters, parameters[0], isHaveModifier = false, isModifierMode = false)
        view.getChildAt(cells).performClick()
        assertEquals(listOf("options", cells), chosen)
    }
}
