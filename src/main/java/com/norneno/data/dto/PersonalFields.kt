package com.norneno.data.dto

import androidx.annotation.StringRes
import com.NorneNo.Spb1000Obedov.R

/** The groups of form fields the server describes (regional settings) and the app shows. */
enum class PersonalFields(@StringRes private val description: Int) {
    ADDRESS(R.string.personal_fields_address),
    BASKET(R.string.personal_fields_basket),
    HISTORY_OPERATION(R.string.personal_fields_history_operation),
    RECIPIENT(R.string.personal_fields_recipient),
    SENDER(R.string.personal_fields_sender);

    /**
     * Gives the string resource that names the group, while the property itself stays private.
     */
    @StringRes
    fun getDescription(): Int = description
}
