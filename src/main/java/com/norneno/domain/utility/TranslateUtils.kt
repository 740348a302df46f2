package com.norneno.domain.utility

import p1.ResourceStrings

/**
 * A key with no requisites_ string shows as the raw key, never as an empty label.
 */
object TranslateUtils {

    /** The label of a company requisite (the server's key, such as "inn"); the key itself when there is none. */
    fun getRequisitesString(key: String): String = ResourceStrings.getStringByName("requisites_$key") ?: key
}
