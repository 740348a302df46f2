/*
 * Checks CounterView's plus, minus and basket controls on a real activity. Its CounterListener
 * records each click that is passed on into calls, and each test compares that list. The
 * assertions show that setting count directly never reaches the listener, so only clicks appear in
 * calls.
 */
package com.norneno.presentation.base.view

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.NorneNo.Spb1000Obedov.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CounterViewTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val calls = mutableListOf<String>()
    private val counter = CounterView(activity).apply {
        listener = object : CounterView.CounterListener {
            override fun onPlus() { calls += "plus" }
            override fun onMinus() { calls += "minus" }
        }
    }

    private fun click(id: Int) = counter.findViewById<View>(id).performClick()

    @Test
    fun plusStopsAtTheLimitMinusIsAlwaysPassedOnAndTheShownCountFollowsCount() {
        // At 98 a plus click is passed on, and at 99 it is not, so 99 is the upper limit. A minus
        // click at 0 is still passed on.
        counter.count = 98
        click(R.id.counterPlusHorizontalContainer)
        counter.count = 99
        click(R.id.counterPlusHorizontalContainer)
        counter.count = 0
        click(R.id.counterMinusHorizontalContainer)

        assertEquals(listOf("plus", "minus"), calls)
        // The displayed text follows the last count that was set, 0, and not the clicks.
        assertEquals("0", counter.findViewById<android.widget.TextView>(R.id.counterCountHorizontal).text.toString())
    }

    @Test
    fun theBasketButtonAddsUntilTheLimitAndTheBadgeShowsAtMostTheLimit() {
        // setBasketVisible(true) makes the basket button visible.
        counter.setBasketVisible(true)
        assertEquals(View.VISIBLE, counter.findViewById<View>(R.id.counterBasket).visibility)
        // The first basket click is passed on as plus. After count is set to 120 the second click
        // is not passed on, and the badge is capped at 99 instead of showing 120.
        click(R.id.counterBasket)
        counter.count = 120
        click(R.id.counterBasket)

        assertEquals(listOf("plus"), calls)
        assertEquals(99, counter.findViewById<IndicatorCounterView>(R.id.indicator).getCount())
    }

    @Test
    fun aBadgeWithoutAFontAttributeInflatesWithTheDefaultFont() {
        // Only icText is given, so the view has to inflate with its default font. The count is
        // read from that text.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.icText, "3").build()
        assertEquals(3, IndicatorCounterView(activity, attrs).getCount())
    }
}
