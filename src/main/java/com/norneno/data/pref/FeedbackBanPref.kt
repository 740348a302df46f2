/*
 * Keeps the hidden review ids as one newline-joined string.
 */
package com.norneno.data.pref

/** The reviews the customer chose to hide, by id. */
object FeedbackBanPref : Prefs() {

    private const val KEY_BAN_LIST = "KEY_1"

    override fun sharedPrefName(): String = "feedback_ban_pref"

    /**
     * Empty pieces are dropped, so a missing key gives an empty list.
     */
    val banList: Collection<String>
        get() = getString(KEY_BAN_LIST, null)?.split('\n')?.filter { it.isNotEmpty() }.orEmpty()

    fun ban(feedbackId: String) {
        // An id already listed is skipped; e.g. "a\nb" plus "c" saves "a\nb\nc".
        if (feedbackId !in banList) saveString(KEY_BAN_LIST, (banList + feedbackId).joinToString("\n"))
    }
}
