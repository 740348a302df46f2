/*
 * Drives ModifiersManager through one FoodParameter parsed from JSON, which has three modifier
 * groups with different select types. After each addModifier call it checks the counts, the
 * message addModifier returns when a limit is hit, and the message checkModifiers returns for an
 * unmet minimum. All calls change the same count fields on the parsed modifiers, so each step
 * depends on the ones before it.
 */
package com.norneno.domain

import com.google.gson.Gson
import com.norneno.data.dto.foods.FoodParameter
import com.norneno.domain.managers.ModifiersManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModifiersManagerTest {

    @Test
    fun choosingFollowsEachGroupsRuleAndTheCheckNamesTheFirstGroupShort() {
        val parameter = Gson().fromJson(
            """{"parameterId":1,"categoryModifiers":[
            {"name":"Sauce","selectType":"ONE_ONE","isRequired":true,"modifiers":[{"id":1},{"id":2}]},
            {"name":"Extras","selectType":"ALL_ONE","maximumCount":2,"modifiers":[{"id":3},{"id":4},{"id":5}]},
            {"name":"Sides","selectType":"ALL_UNLIMITED","minimumCount":2,"modifiers":[{"id":6}]}]}""",
            FoodParameter::class.java
        )
        val (sauce, extras, sides) = parameter.categoryModifiers
        // This runs before any choice. After the second sauce is added the counts are 0 and 1, so
        // this required ONE_ONE group holds a single selection at a time.
        ModifiersManager.applyOneOneRequiredModifiers(parameter.categoryModifiers)
        ModifiersManager.addModifier(sauce, sauce.modifiers!![1]!!, null)
        assertEquals(listOf(0, 1), sauce.modifiers!!.map { it!!.count })

        extras.modifiers!!.take(2).forEach { ModifiersManager.addModifier(extras, it!!, null) }
        // Adding the first extra a second time leaves its count at 1, so under ALL_ONE each
        // modifier is taken at most once.
        ModifiersManager.addModifier(extras, extras.modifiers!![0]!!, null)
        assertEquals(listOf(1, 1, 0), extras.modifiers!!.map { it!!.count })
        // A third distinct extra would go past maximumCount 2, so addModifier returns a message
        // that names the group.
        assertEquals("Choose at most 2 dishes in \"Extras\".", ModifiersManager.addModifier(extras, extras.modifiers!![2]!!, null))

        ModifiersManager.addModifier(sides, sides.modifiers!![0]!!, null)
        // One side against minimumCount 2 is short, and checkModifiers names that group. Adding
        // the same side again, which ALL_UNLIMITED allows, meets the minimum, and the check then
        // returns null.
        assertEquals("Choose at least 2 dishes in \"Sides\".", ModifiersManager.checkModifiers(parameter.categoryModifiers))
        ModifiersManager.addModifier(sides, sides.modifiers!![0]!!, null)
        assertNull(ModifiersManager.checkModifiers(parameter.categoryModifiers))
        // The total over all groups: 1 sauce + 2 extras + 2 sides = 5.
        assertEquals(5, ModifiersManager.getModifiersCount(parameter))
    }
}
