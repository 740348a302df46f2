package com.norneno.data.dto.settings

/**
 * Orders for a later time: [enable]d at all, [onlyWork] only while the shop is open, [isAlways]
 * required even while it is open; [minimumTime] the least lead time in minutes.
 */
class PreOrderSettings(
    val enable: Boolean? = null,
    val onlyWork: Boolean? = null,
    val isAlways: Boolean? = null,
    val minimumTime: Int? = null
)

/**
 * Null settings or a null flag read as false.
 */
val PreOrderSettings?.isEnable: Boolean get() = this?.enable == true

val PreOrderSettings?.isOnlyWork: Boolean get() = this?.onlyWork == true

/**
 * this?.isAlways reads the member, since members win over extensions.
 */
val PreOrderSettings?.isAlways: Boolean get() = this?.isAlways == true
