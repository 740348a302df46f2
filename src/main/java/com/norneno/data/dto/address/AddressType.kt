/*
 * Kinds of address (home, work, other); each constant carries the drawable for its icon and the
 * string for its title.
 */
package com.norneno.data.dto.address

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.NorneNo.Spb1000Obedov.R

enum class AddressType(@DrawableRes val iconRes: Int, @StringRes val titleRes: Int) {
    HOME(R.drawable.ic_house, R.string.address_type_home),
    WORK(R.drawable.ic_vacancy_title, R.string.address_type_work),
    OTHER(R.drawable.ic_mappin, R.string.address_type_other)
}
