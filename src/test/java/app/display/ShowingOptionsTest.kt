package app.display

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import p1.ResourceStrings

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShowingOptionsTest {

    @Test
    fun developerOptionsHideAndShowFirstThenOneToNinetyNine() {
        ResourceStrings.init(ApplicationProvider.getApplicationContext())

        val options = ShowingOptions.instance.options

        assertEquals(listOf("-1", "0") + (1..99).map { it.toString() }, options.keys.toList())
        assertEquals("Hide", options["-1"])
        assertEquals("Show", options["0"])
        assertEquals("42", options["42"])
    }
}
