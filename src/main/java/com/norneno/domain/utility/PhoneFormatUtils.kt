package com.norneno.domain.utility

import com.norneno.data.dto.locations.PhoneFormat
import com.norneno.data.pref.LocationPref

/**
 * Phone formats come from the chosen location's data; the mask depends on its settings.
 */
object PhoneFormatUtils {

    fun getPhoneFormatById(id: String?): PhoneFormat? = LocationPref.getPhoneFormatById(id)

    /**
     * The pattern a phone of the format [id] must match; null (any phone) when [withMask] is false
     * or the regional settings turn the phone mask off.
     */
    fun getPhoneRegularById(withMask: Boolean, id: String?): String? =
        if (withMask && LocationPref.isEnablePhoneMask()) getPhoneFormatById(id)?.regular else null
}
