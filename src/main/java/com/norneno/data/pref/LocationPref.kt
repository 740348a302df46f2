/*
 * Keeps the user's chosen country, city, delivery district, pickup address and phone format in the
 * "location_pref" preferences, each under its own key with an in-memory cache in front. Lookups
 * form a chain: the city is found by its stored id in the country's city list, and the district
 * and pickup address by stored ids in that city's lists. baseBranch picks the active branch from
 * these, and most helpers (chain and branch ids, rounding, delivery or pickup mode) read through
 * it. Zone, URLs, currency and date formats come from the country, falling back to app resources.
 */
package com.norneno.data.pref

import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.BaseBranch
import com.norneno.data.dto.delivery.DeliverySettings
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.locations.Country
import com.norneno.data.dto.locations.District
import com.norneno.data.dto.locations.PhoneFormat
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.data.dto.pickup.PickupSettings
import p1.ResourceStrings
import java.math.RoundingMode
import java.util.TimeZone

object LocationPref : Prefs() {

    private const val KEY_CITY = "KEY_2"
    private const val KEY_PICKUP = "KEY_7"
    private const val KEY_DISTRICT = "KEY_3"
    private const val KEY_COUNTRY = "KEY_1"
    private const val KEY_COUNTRIES = "KEY_9"
    private const val KEY_PHONE_FORMAT_ID = "KEY_11"
    private const val KEY_PHONE_FORMATS = "KEY_10"

    /**
     * A null cache means "not loaded yet", so a stored value that resolves to null is looked up
     * again on every read; setters write both the cache and the stored key.
     */
    private var cachedCountry: Country? = null
    private var cachedCity: City? = null
    private var cachedDistrict: District? = null
    private var cachedPickup: PickupAddress? = null
    private var cachedPhoneFormatId: String? = null
    private var cachedCountries: List<Country>? = null
    private var cachedPhoneFormats: List<PhoneFormat>? = null

    override fun sharedPrefName(): String = "location_pref"

    override fun clear() {
        getSettingsZone()
        getChainId(true)
        // After super.clear, each property is set to null through its setter, which empties its
        // cache and writes that null back under its key.
        super.clear()

        countries = null
        phoneFormats = null
        phoneFormatId = null
        country = null
        city = null
        district = null
        pickup = null
    }

    //<editor-fold desc="Countries">
    var countries: List<Country>?
        get() {
            if(cachedCountries == null) {
                // The list is wrapped in DataListCountry so it is stored and read back as one JSON
                // object rather than a bare array.
                cachedCountries = getJsonObject(KEY_COUNTRIES, DataListCountry::class.java)?.list
            }
            return cachedCountries
        }
        set(value) {
            cachedCountries = value
            DataListCountry(value).let { saveString(KEY_COUNTRIES, createJsonString(it)) }
        }

    private data class DataListCountry(
        val list: List<Country>?
    )
    //</editor-fold>

    //<editor-fold desc="Country">
    var country: Country?
        get() {
            if(cachedCountry == null) {
                cachedCountry = getJsonObject(KEY_COUNTRY, Country::class.java)
            }
            return cachedCountry
        }
        set(value) {
            cachedCountry = value
            saveString(KEY_COUNTRY, createJsonString(value))
        }
    //</editor-fold>

    //<editor-fold desc="Phone Formats">
    var phoneFormats: List<PhoneFormat>?
        get() {
            if(cachedPhoneFormats == null) {
                cachedPhoneFormats = getJsonObject(KEY_PHONE_FORMATS, DataListPhoneFormats::class.java)?.list
            }
            return cachedPhoneFormats
        }
        set(value) {
            cachedPhoneFormats = value
            DataListPhoneFormats(value).let { saveString(KEY_PHONE_FORMATS, createJsonString(it)) }
        }

    private data class DataListPhoneFormats(
        val list: List<PhoneFormat>?
    )

    var phoneFormatId: String?
        get() {
            if(cachedPhoneFormatId == null) {
                // The result is not cached here: until a value is set in this session, the stored
                // id is read on each access and, if absent, the current country's phoneFormatId is
                // used.
                return getString(KEY_PHONE_FORMAT_ID, null) ?: country?.phoneFormatId
            }
            return cachedPhoneFormatId
        }
        set(value) {
            cachedPhoneFormatId = value
            saveString(KEY_PHONE_FORMAT_ID, value)
        }

    fun getPhoneFormat(): PhoneFormat? {
        val list = phoneFormats ?: return null
        // Null when the format list was never stored or when no entry has the current id.
        return list.firstOrNull { it.id == phoneFormatId }
    }

    fun getPhoneFormatById(id: String?): PhoneFormat? {
        val list = phoneFormats ?: return null
        return list.firstOrNull { it.id == id }
    }

    fun getPhoneFormatFromCountry(): PhoneFormat? {
        val id = country?.phoneFormatId
        return getPhoneFormatById(id)
    }
    //</editor-fold>

    //<editor-fold desc="City">
    var city: City?
        get() {
            if(cachedCity == null) {
                // The city key holds the id as text; with no stored text the getter returns null
                // without caching, so the next read tries again.
                val value = getString(KEY_CITY, null) ?: return null
                var result: City? = null

                // The country must be resolvable first; without a country or its cityList the
                // result stays null.
                country?.cityList?.let { list ->
                    result = list.firstOrNull { it.id.toString() == value }
                }
                cachedCity = result
            }
            return cachedCity
        }
        set(value) {
            cachedCity = value
            // A null city is written as the text that toString gives for null, so the next lookup
            // compares ids against that text.
            saveString(KEY_CITY, value?.id.toString())
        }
    //</editor-fold>

    //<editor-fold desc="District">
    private fun checkIsExistDistrictOnList(): Boolean {
        val list = city?.districts
        // False both when the city has no districts and when the selected district's id is absent
        // from them.
        if (list.isNullOrEmpty()) return false

        return list.any {
            it.id == district?.id
        }
    }

    var district: District?
        get() {
            if(cachedDistrict == null) {
                // A missing key becomes the text "null", and the id comparison below then runs
                // against that text.
                val value = getString(KEY_DISTRICT, null) ?: "null"
                var result: District? = null

                // Resolved against the current city, so a district id saved for another city
                // yields null.
                city?.districts?.let { list ->
                    result = list.firstOrNull { it.id.toString() == value }
                }
                cachedDistrict = result
            }
            return cachedDistrict
        }
        set(value) {
            cachedDistrict = value
            saveString(KEY_DISTRICT, value?.id.toString())
        }
    //</editor-fold>

    //<editor-fold desc="Pickup">
    private fun checkIsExistPickupOnList(): Boolean {
        val list = city?.pickupAddresses
        if (list.isNullOrEmpty()) return false

        return list.any {
            it.id == pickup?.id
        }
    }

    var pickup: PickupAddress?
        get() {
            if(cachedPickup == null) {
                // Same lookup as district, but against the current city's pickupAddresses.
                val value = getString(KEY_PICKUP, null) ?: "null"
                var result: PickupAddress? = null

                city?.pickupAddresses?.let { list ->
                    result = list.firstOrNull { it.id.toString() == value }
                }
                cachedPickup = result
            }
            return cachedPickup
        }
        set(value) {
            cachedPickup = value
            saveString(KEY_PICKUP, value?.id.toString())
        }
    //</editor-fold>

    // Общие

    fun getCityId(): Int {
        return city?.id ?: 0
    }

    fun getDistrictId(): Int {
        return district?.id ?: 0
    }

    fun getPickupAddresses(): List<PickupAddress>? {
        return city?.pickupAddresses
    }

    private fun getCurrencySymbol(): String {
        return country?.currency?.currencyText?.symbol ?: ""
    }

    fun getChainId(fromSettings: Boolean = false): Int {
        if (fromSettings) {
            return getChainFromFile()
        } else {
            // The active branch's chainId wins; the resource value is used only when there is no
            // branch or it has no chainId.
            return baseBranch()?.chainId ?: getChainFromFile()
        }
    }

    fun getChainFromFile(): Int {
        return ResourceStrings.getInt(R.integer.point_chain_id)
    }

    fun getBranchId(): Int {
        return baseBranch()?.branchId ?: 0
    }

    /**
     * Order of preference: saved district, saved pickup address, then the city's first district,
     * then its first pickup address. For example, a city with two districts, one pickup point and
     * nothing saved yields the first district, so isDelivery() is true.
     */
    fun baseBranch(): BaseBranch? {
        if (district != null) return district
        if (pickup != null) return pickup

        if ((city?.districts?.size ?: 0) > 0) return getDefaultDistrict()
        if ((city?.pickupAddresses?.size ?: 0) > 0) return getDefaultPickupAddress()

        return null
    }

    fun isLocationExist(): Boolean {
        // True only when the chain id, the branch id and the branch's own id are all positive;
        // with no branch the last two become 0.
        return getChainId() > 0 && getBranchId() > 0 && (baseBranch()?.id ?: 0) > 0
    }

    fun getDateTimeFormat(): String {
        return country?.format?.date ?: "HH:mm dd/MM/yyyy"
    }

    fun getDateFormat(): String {
        // Strips the time part: the default "HH:mm dd/MM/yyyy" becomes " dd/MM/yyyy" and then
        // "dd/MM/yyyy" after trim. Every letter a is also removed, which drops an AM/PM marker.
        return getDateTimeFormat()
            .replace("HH:mm","")
            .replace("a","").trim()
    }

    fun getCostFormat(): String {
        return country?.format?.cost ?: ""
    }

    fun getPolicyString(): String {
        // Fills in the zone as the subdomain and the chain id as company_id; both may come from
        // resources when no country or branch is loaded.
        return String.format(
            "https://%1\$s.shopplatform.example/documents/singleton?company_id=%2\$s&mode=chain",
            getZone(),
            getChainId()
        )
    }

    fun getTimezone(): TimeZone {
        // A city without a timeZone uses the device default; TimeZone.getTimeZone falls back to
        // GMT for an id it does not know.
        val timeZone = city?.timeZone ?: TimeZone.getDefault().id
        return TimeZone.getTimeZone(timeZone)
    }

    fun getUrl(): String {
        val zone = getZone()
        // The test-server flag only switches the host; the zone and the API path stay the same.
        return if(SettingsPref.isTestServer())
            String.format("https://%1\$s.shopplatform-dev.example/api/shop/v30/", zone)
        else
            String.format("https://%1\$s.shopplatform.example/api/shop/v30/", zone)
    }

    fun getZone(): String {
        return country?.zone ?: getSettingsResZone()
    }

    fun getCurrency(): String {
        return getCurrencySymbol()
    }

    fun getCurrencyCode(): String {
        return country?.currency?.code ?: ""
    }

    fun getRoundPrecision(): Int {
        // Precision comes from the active branch's city currency; without a branch or its rounding
        // settings it is 0.
        return baseBranch()?.cityCurrency?.round?.precision ?: 0
    }

    fun getRoundMode(): RoundingMode {
        // HALF_EVEN is used when the branch gives no rounding mode.
        return baseBranch()?.cityCurrency?.round?.enumMode ?: RoundingMode.HALF_EVEN
    }

    fun getBonusesRound(): Int {
        return getRoundPrecision()
    }

    fun getBonusCurrency(): String {
        return country?.bonusCurrency?.symbol ?: ""
    }

    fun isDelivery(): Boolean {
        // Both mode checks go through baseBranch, so with nothing saved the city's lists decide:
        // any district means delivery, otherwise any pickup point means pickup.
        return baseBranch() is District
    }

    fun isPickup(): Boolean {
        return baseBranch() is PickupAddress
    }

    fun getSettingsResZone(): String {
        return ResourceStrings.getString(R.string.point_zone)
    }

    fun getSettingsZone(): String = getSettingsResZone()

    //region Check correct branch
    fun checkIsDistrictActual(): Boolean {
        val isExist = checkIsExistDistrictOnList()
        // Clears a saved district that is no longer in the current city's list and reports false;
        // with no district saved the result is true.
        return if(district != null && !isExist) {
            district = null
            false
        } else true
    }

    fun checkIsPickupActual(): Boolean {
        val isExist = checkIsExistPickupOnList()
        // Unlike the district check, a stale pickup address is only reported here, not cleared.
        return pickup == null || isExist
    }

    /**
     * Pickup-only means the city has no districts and at least one pickup address;
     * isOnlyDeliveryMode is the mirror case. With no city both are false.
     */
    fun isOnlyPickupMode() = (city?.districts?.size ?: 0) == 0 && (city?.pickupAddresses?.size ?: 0) >= 1

    fun isOnlyDeliveryMode() = (city?.pickupAddresses?.size ?: 0) == 0 && (city?.districts?.size ?: 0) >= 1
    //endregion

    fun getDefaultDistrict(): District? {
        val districts = city?.districts

        return if (districts.isNullOrEmpty()) {
            null
        } else {
            districts.first()
        }
    }

    fun getDefaultPickupAddress(): PickupAddress? {
        val addresses = city?.pickupAddresses

        return if (addresses.isNullOrEmpty()) {
            null
        } else {
            addresses.first()
        }
    }

    fun getPickupInfo(): PickupSettings? {
        // Falls back to the city's first pickup address when none is saved.
        return (pickup ?: getDefaultPickupAddress())?.settings
    }

    fun getDeliveryInfo(): DeliverySettings? {
        // Falls back to the city's first district when none is saved.
        return (district ?: getDefaultDistrict())?.deliveryInfo
    }

    fun isEnablePhoneMask(): Boolean {
        val regionalSettings = SettingsPref.getRegionalSettings()
        // Read from the regional settings in SettingsPref, not from the country; false when any
        // level is missing.
        return regionalSettings?.info?.options?.phoneMask ?: false
    }

    fun showLocationsInMenu(): Boolean {
        // Countries that were never loaded (null) show the menu, an empty list hides it, and
        // several countries show it. A single country shows it only when it has more than one
        // city: cities [A, B] give true, [A] gives false.
        val countries = countries ?: return true

        if (countries.isEmpty()) {
            return false
        } else if (countries.size > 1) {
            return true
        } else {
            for (myCountry in countries) {
                if ((myCountry.cityList?.size ?: 0) > 1) {
                    return true
                }
            }
        }
        return false
    }

    //<editor-fold desc="DEV">
    fun getZoneFromFile(): String {
        return ResourceStrings.getString(R.string.point_zone)
    }

    fun setChainId(chainId: Int) {}

    fun setSettingsZone(zone: String) {}
    //</editor-fold>
}
