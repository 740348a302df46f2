/*
 * Decides whether the user may order right now, for pickup and for delivery. It combines open
 * status from PickupDeliveryManager, regional pre-order settings from SettingsPref and the chosen
 * mode in LocationPref. Every value is a computed getter, so each read reflects the current
 * preferences. checkWork is the entry point for the UI: it runs the checks in a fixed order, shows
 * a dialog for the first failure and returns false.
 */
package com.norneno.domain.managers

import android.content.Context
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.settings.PreOrderSettings
import com.norneno.data.dto.settings.isAlways
import com.norneno.data.dto.settings.isEnable
import com.norneno.data.dto.settings.isOnlyWork
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import utils.DialogUtils
import utils.ListUtils

object WorkManager {

    val preOrderSettings: PreOrderSettings? get() = SettingsPref.getRegionalSettings()?.preOrderSettings

    val isDeliveryOpen: Boolean get() = PickupDeliveryManager.isDistrictWork()

    val isPickupAddressesOpen: Boolean get() = PickupDeliveryManager.isPickupWork()

    /**
     * Pre-order is required while pickup is open only when enabled and isAlways. While pickup is
     * closed it is required when enabled and not isOnlyWork.
     */
    private val isPickupPreOrderRequired: Boolean
        get() = (isPickupAddressesOpen && preOrderSettings.isEnable && preOrderSettings.isAlways) ||
                (!isPickupAddressesOpen && preOrderSettings.isEnable && !preOrderSettings.isOnlyWork)

    /**
     * The same rule as for pickup, applied to delivery opening hours.
     */
    private val isDistrictPreOrderRequired: Boolean
        get() = ((isDeliveryOpen && preOrderSettings.isEnable && preOrderSettings.isAlways) ||
                (!isDeliveryOpen && preOrderSettings.isEnable && !preOrderSettings.isOnlyWork))

    val isOnlyPickupWork: Boolean get() = isPickupAddressesOpen && !isDeliveryOpen

    val isOnlyDeliveryWork: Boolean get() = isDeliveryOpen && !isPickupAddressesOpen

    /**
     * Pickup mode uses the pickup rule; any other mode falls through to the delivery rule.
     */
    val isPreOrderRequired: Boolean
        get() {
            if (LocationPref.isPickup()) {
                return isPickupPreOrderRequired
            }
            return isDistrictPreOrderRequired
        }

    /**
     * With isPickup null, either mode being open counts; true checks only pickup and false only
     * delivery. For example, with delivery closed, pickup open, isPickup = false and pre-order
     * disabled, the result is false. The isBlockApp flag overrides everything else.
     */
    fun isWorking(isPickup: Boolean? = null): Boolean {
        val isBlockApp = SettingsPref.getRegionalSettings()?.info?.options?.isBlockApp == true
        return !isBlockApp && ((isDeliveryOpen && isPickup != true) ||
                (isPickupAddressesOpen && isPickup != false) ||
                (preOrderSettings.isEnable && !preOrderSettings.isOnlyWork))
    }

    fun checkWork(context: Context): Boolean {
        if (!isWorking()) {
            DialogUtils.showNotWorkingDialog(context)
            return false
        }

        // The value is read once so the pickup and delivery checks below use the same result.
        val isPreOrderRequired = isPreOrderRequired
        if (LocationPref.isPickup() && !isPickupAddressesOpen && !isPreOrderRequired) {
            DialogUtils.showMessageDialog(context, R.string.error_shop_pickup_closed, false, { })
            return false
        }

        if (LocationPref.isDelivery() && !isDeliveryOpen && !isPreOrderRequired) {
            DialogUtils.showMessageDialog(context, R.string.error_shop_delivery_closed, false, { })
            return false
        }

        // This check comes last, so even an open pickup fails when there are no pickup addresses.
        if (LocationPref.isPickup() && ListUtils.isNullOrEmpty(LocationPref.getPickupAddresses())) {
            DialogUtils.showMessageDialog(context, R.string.personal_info_not_pickup_address, false, { })
            return false
        }
        return true
    }
}
