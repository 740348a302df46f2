package com.norneno.data.dto

import com.norneno.data.dto.delivery.TimePeriod
import java.math.RoundingMode

/** What a delivery district and a pickup address share: the branch that serves the order. */
abstract class BaseBranch {
    val id: Int = 0
    val chainId: Int? = null
    val branchId: Int? = null
    val phone: String? = null
    val workTime: WorkTime? = null
    val cityCurrency: CityCurrency? = null

    class WorkTime(val daysGlued: List<TimePeriod>? = null)

    class CityCurrency(val round: Round? = null)

    /** How prices round: [precision] decimal places, [mode] a java.math.RoundingMode name. */
    class Round(val precision: Int? = null, val mode: String? = null) {
        /**
         * Matched by name, ignoring case; null when mode is null or names no RoundingMode, so
         * callers choose their own default.
         */
        val enumMode: RoundingMode?
            get() = RoundingMode.values().firstOrNull { it.name.equals(mode, true) }
    }
}
