/*
 * Checks how LocationPref picks the branch, the chain, the rounding and the formats from the
 * chosen country, city, district and pickup point. The parsed city has two districts and one
 * pickup address, and the second city, Empty, has none. setUp clears LocationPref and sets the
 * country before each test, because every test writes to the same LocationPref object.
 */
package com.norneno.data.pref

import com.google.gson.Gson
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.locations.Country
import com.norneno.data.dto.locations.District
import com.norneno.data.dto.pickup.PickupAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.RoundingMode

@RunWith(RobolectricTestRunner::class)
class LocationPrefTest {

    /**
     * Only district 51 names a chain (7) and a rounding. District 53 has just a branch.
     */
    private val city = Gson().fromJson(
        """{"id":5,"name":"Town","districts":[{"id":51,"chainId":7,"branchId":510,"name":"North",
        "cityCurrency":{"round":{"precision":2,"mode":"half_up"}}},{"id":53,"branchId":530}],
        "pickupAddresses":[{"id":52,"branchId":520,"name":"Mall"}]}""", City::class.java
    )
    private val country = Country(
        name = "Land", zone = "land", cityList = listOf(city, City(id = 6, name = "Empty")),
        format = Country.Format(date = "HH:mm dd.MM.yyyy", cost = "#,##0.00 ¤")
    )

    @Before
    fun setUp() {
        LocationPref.clear()
        LocationPref.country = country
    }

    @Test
    fun districtBeforePickupBeforeTheCitysFirstDistrict() {
        LocationPref.city = city
        // With only a city chosen, baseBranch falls back to the city's first district, 51.
        assertEquals(51, LocationPref.baseBranch()?.id)
        assertTrue(LocationPref.isDelivery())

        val pickup: PickupAddress = city.pickupAddresses!!.single()
        LocationPref.pickup = pickup
        assertTrue(LocationPref.isPickup())
        // A pickup point outranks the city's districts, so the branch id is the pickup's 520.
        assertEquals(520, LocationPref.getBranchId())

        val second: District = city.districts!![1]
        LocationPref.district = second
        // A chosen district outranks the pickup point, giving 53.
        assertEquals(53, LocationPref.baseBranch()?.id)
        // the second district names no chain: the build's chain stands in
        assertEquals(1, LocationPref.getChainId())
    }

    @Test
    fun locationExistsOnlyWithABranchOfTheChosenCity() {
        assertFalse(LocationPref.isLocationExist())
        LocationPref.city = city
        assertTrue(LocationPref.isLocationExist())
        assertEquals(7, LocationPref.getChainId())
        // Precision 2 and half_up come from district 51's cityCurrency.
        assertEquals(2, LocationPref.getRoundPrecision())
        assertEquals(RoundingMode.HALF_UP, LocationPref.getRoundMode())

        LocationPref.city = country.cityList!![1]
        // A city with no districts gives no base branch, so no location exists.
        assertNull(LocationPref.baseBranch())
        assertFalse(LocationPref.isLocationExist())
    }

    @Test
    fun formatsComeFromTheCountry() {
        assertEquals("HH:mm dd.MM.yyyy", LocationPref.getDateTimeFormat())
        // dd.MM.yyyy is the date part of the country's HH:mm dd.MM.yyyy.
        assertEquals("dd.MM.yyyy", LocationPref.getDateFormat())
        assertEquals("#,##0.00 ¤", LocationPref.getCostFormat())
        assertEquals("land", LocationPref.getZone())

        LocationPref.phoneFormatId = "ru"
        // clear also drops phoneFormatId and the country, so the fallbacks asserted below apply.
        LocationPref.clear()
        assertEquals(null, LocationPref.phoneFormatId)
        assertEquals("dd/MM/yyyy", LocationPref.getDateFormat())
        assertEquals("", LocationPref.getCostFormat())
        assertEquals("demo", LocationPref.getZone())
    }
}
