/*
 * Checks how StatusOrderManager turns an order parsed from JSON into a display label and a status,
 * and when it treats an order as running a countdown. Payment details affect the label. An
 * unprocessed order whose online payment is still waiting reads as not paid, while the same status
 * with a cash payment keeps the plain label.
 */
package com.norneno.domain

import com.google.gson.Gson
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.history.OrderStatus
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.managers.StatusOrderManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusOrderManagerTest {

    private fun order(json: String) = Gson().fromJson(json, Order::class.java)

    @Test
    fun statusTextsAndTimers() {
        // This is cleared so that no settings left by an earlier test affect the labels.
        SettingsPref.clear()
        val awaitingPayment = order("""{"status":"not_processed","payment":{"type":"online","status":"WAITING_FOR_PAYMENT"}}""")
        val cash = order("""{"status":"not_processed","payment":{"type":"cash"}}""")

        assertEquals("Not paid", StatusOrderManager.normalizeName(awaitingPayment))
        assertEquals(OrderStatus.STATUS_NOT_PAID, StatusOrderManager.getOrderStatus(awaitingPayment))
        assertEquals("Not processed", StatusOrderManager.normalizeName(cash))
        assertEquals("On the way", StatusOrderManager.normalizeName(order("""{"status":"in_transit"}""")))
        // The String overload maps an unknown status to the not-processed label, while an order
        // with no status at all gives an empty string.
        assertEquals("Not processed", StatusOrderManager.normalizeName("somehow"))
        assertEquals("", StatusOrderManager.normalizeName(order("{}")))

        // A kitchen status with minutesToDone and a countdown started now counts as a timer order.
        // The same fields on a done order do not.
        val cooking = order("""{"status":"in_kitchen","minutesToDone":20,"timestampCountdown":${System.currentTimeMillis()}}""")
        assertTrue(StatusOrderManager.isTimerOrder(cooking))
        assertFalse(StatusOrderManager.isTimerOrder(order("""{"status":"done","minutesToDone":20,"timestampCountdown":1}""")))
    }
}
