package com.norneno.domain.managers

import androidx.annotation.DrawableRes
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.ActivityField
import p1.ActivityFieldHelper

/** The icon of a bonus operation by its type ("order", "registration", ...). */
object BonusIconManager {

    /** An order's bonuses show the shop's own icon ([field]); an unknown type the bonus icon. */
    @DrawableRes
    fun getBonusIcon(type: String?, field: ActivityField): Int = when (type) {
        "order" -> ActivityFieldHelper.getActivityIcon(field)
        "registration" -> R.drawable.ic_person
        "referral" -> R.drawable.ic_handshake
        "feedback" -> R.drawable.ic_comment
        "birthday" -> R.drawable.ic_calendar
        else -> R.drawable.ic_bonuses
    }
}
