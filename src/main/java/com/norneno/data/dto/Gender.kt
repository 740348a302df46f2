/*
 * A client's gender, each naming the string resource that describes it.
 */
package com.norneno.data.dto

import androidx.annotation.StringRes
import com.NorneNo.Spb1000Obedov.R

enum class Gender(@StringRes val hintRes: Int) {
    MALE(R.string.gender_male),
    FEMALE(R.string.gender_female)
}
