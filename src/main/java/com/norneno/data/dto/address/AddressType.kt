package com.norneno.data.dto.address

import androidx.annotation.DrawableRes
import com.NorneNo.Spb1000Obedov.R

enum class AddressType(@DrawableRes val iconRes: Int) {
    HOME(R.drawable.ic_house),
    WORK(R.drawable.ic_vacancy_title),
    OTHER(R.drawable.ic_mappin)
}
