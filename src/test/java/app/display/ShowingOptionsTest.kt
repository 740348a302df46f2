/*
 * Checks that ShowingOptions.instance.options lists "-1" as Hide and "0" as Show first, then 1 to
 * 99, each keyed and shown by its own text, in that order.
 */
package app.display

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShowingOptionsTest {

    @Test
    fun developerOptionsHideAndShowFirstThenOneToNinetyNine() {
        val options = ShowingOptions.instance.options

        assertEquals(listOf("-1", "0") + (1..99).map { it.toString() }, options.keys.toList())
        assertEquals("Hide", options["-1"])
        assertEquals("Show", options["0"])
        assertEquals("42", options["42"])
    }
}
