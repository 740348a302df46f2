package com.norneno.data.dto.bonuses

import java.util.Date

/**
 * A bonus operation: [sum] credited ([sumExpended] of it spent), why ([type], [description]),
 * when, and the dates it becomes usable and expires.
 */
class BonusReport(
    val id: String = "",
    val type: String? = null,
    val description: String? = null,
    val sum: Double = 0.0,
    val sumExpended: Double = 0.0,
    val date: Date? = null,
    val dateAvailable: Date? = null,
    val dateExpire: Date? = null
)
