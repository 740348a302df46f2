package com.norneno.domain.managers

import com.norneno.data.dto.BaseBranch
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import java.util.Calendar

/** Whether delivery and pickup work now, and how soon an order can be ready. */
object PickupDeliveryManager {

    /** The district (the chosen one, else the city's first) works now. */
    fun isDistrictWork(): Boolean = (LocationPref.district ?: LocationPref.getDefaultDistrict())?.isWorkingNow() == true

    /** Some pickup address of the city works now. */
    fun isPickupWork(): Boolean = LocationPref.getPickupAddresses().orEmpty().any { it.isWorkingNow() }

    /** The least time for the chosen way (delivery or pickup), in minutes. */
    fun minimumTimeLocal(): Int =
        (if (LocationPref.isPickup()) LocationPref.getPickupInfo()?.time else LocationPref.getDeliveryInfo()?.time) ?: 0

    /** The least time of a pre-order, in minutes; the local one when the settings name none. */
    fun minimumTimeGlobal(): Int = SettingsPref.getRegionalSettings()?.preOrderSettings?.minimumTime ?: minimumTimeLocal()

    /**
     * A branch without hours works always; else today's period (Monday first) must hold the time,
     * a period past midnight ("22:00" to "02:00") included.
     */
    private fun BaseBranch.isWorkingNow(): Boolean {
        // No work time, or no days in it, puts no limit on the branch, so it counts as open.
        val days = workTime?.daysGlued ?: return true
        val now = TimeManager.now()
        // Calendar gives Sunday 1 through Saturday 7, so +5 mod 7 puts Monday at 0 and Sunday at 6
        // ((1+5)%7 = 6). A day missing from the list counts as closed.
        val today = days.getOrNull((now[Calendar.DAY_OF_WEEK] + 5) % 7) ?: return false
        // A day without a readable start or end counts as closed.
        val from = today.from?.toMinutes() ?: return false
        val to = today.to?.toMinutes() ?: return false
        val minute = now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE]
        // The end minute is excluded, and equal from and to close the whole day. For 22:00 to
        // 02:00, from is 1320 and to is 120: 23:30 (1410) and 01:00 (60) are open, but 03:00 (180)
        // is not.
        return if (from <= to) minute in from until to else minute >= from || minute < to
    }

    /**
     * Only "H:M" parses; any other shape, or parts that are not numbers, give null.
     */
    private fun String.toMinutes() = split(':').takeIf { it.size == 2 }?.let { (h, m) ->
        val hours = h.toIntOrNull() ?: return null
        val minutes = m.toIntOrNull() ?: return null
        hours * 60 + minutes
    }
}
