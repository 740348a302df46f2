/*
 * Checks the money helpers against LocationPref. location() sets a country with a ruble symbol and
 * a cost format, and a district whose cityCurrency.round is passed as raw JSON ("null" gives JSON
 * null). Each test then asserts the formatted strings and the rounded values.
 */
package utils

import com.google.gson.Gson
import com.norneno.data.dto.locations.Country
import com.norneno.data.dto.locations.District
import com.norneno.data.pref.LocationPref
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoneyTest {

    private fun location(costFormat: String?, round: String?) {
        LocationPref.country = Country(
            currency = Country.Currency("RUB", Country.Symbol("₽")),
            format = Country.Format(cost = costFormat),
            bonusCurrency = Country.Symbol("B")
        )
        LocationPref.district = Gson().fromJson("""{"id":1,"cityCurrency":{"round":$round}}""", District::class.java)
    }

    @Test
    fun pricesRoundAsTheBranchSaysAndFollowTheCountrysFormat() {
        location("%2\$s%1\$s", """{"precision":1,"mode":"HALF_UP"}""")
        assertEquals("₽12.4", 12.35.toMoneyFormat())
        assertEquals("₽3.0", formatPrice(3))
        assertEquals(12.4, 12.35.formatCost(), 0.0)
        assertEquals("12.5 B", 12.45.toBonusesFormat())
    }

    @Test
    fun withoutSettingsPricesAreWholeBankersRoundedAndFollowedByTheCurrency() {
        location(null, "null")
        // Half-even rounding: 2.5 goes down to 2 and 3.5 up to 4, where HALF_UP would give 3 for
        // 2.5.
        assertEquals("2 ₽", 2.5.toMoneyFormat())
        assertEquals("4 ₽", 3.5.toMoneyFormat())
        assertEquals(true, 0.4.isZero())
    }
}
