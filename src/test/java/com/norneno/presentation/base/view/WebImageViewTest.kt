/*
 * Checks that WebImageView shows the default image from ThemeSettings when a load fails. The view
 * is set as the activity's content. waitFor keeps the main looper idling while Glide's worker
 * threads run, and stops after 5 s even if nothing has arrived.
 */
package com.norneno.presentation.base.view

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.norneno.data.dto.settings.ThemeSettings
import com.norneno.data.pref.SettingsPref
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebImageViewTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val view = WebImageView(activity).also { activity.setContentView(it) }

    /** Lets Glide's workers and the main thread run until [done] or 5 s. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aFailedLoadFallsBackToTheShopsDefaultImage() {
        // The default image is an inline PNG data URI, so the fallback can load without any
        // network or file.
        SettingsPref.setThemeSettings(ThemeSettings(defaultImage = PIXEL))
        // No file exists at this URL, so the load fails, and the only way a drawable can appear is
        // through the fallback.
        view.loadImage("file:///nowhere/food.png")
        waitFor { view.imageView.drawable != null }
        assertNotNull(view.imageView.drawable)
    }

    private companion object {
        const val PIXEL = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"
    }
}
