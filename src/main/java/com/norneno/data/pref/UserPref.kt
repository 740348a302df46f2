package com.norneno.data.pref

import com.norneno.data.dto.Client
import com.norneno.data.dto.User

/** The signed-in customer: the session, the client's data, and what they typed into order forms. */
object UserPref : Prefs() {

    /**
     * These keys are only unique within "user_pref".
     */
    private const val KEY_SESSION_ID = "KEY_1"
    private const val KEY_CLIENT = "KEY_2"
    private const val KEY_USER = "KEY_3"
    private const val KEY_SEND_CODE_TIMESTAMP = "KEY_4"

    override fun sharedPrefName(): String = "user_pref"

    val sessionId: String? get() = getString(KEY_SESSION_ID, null)

    /**
     * Null removes the key; null or empty makes isUserRegistered false.
     */
    fun saveSessionId(sessionId: String?) = saveString(KEY_SESSION_ID, sessionId)

    /** A session means the customer signed in. */
    fun isUserRegistered() = !sessionId.isNullOrEmpty()

    /**
     * Setting null removes the saved client.
     */
    var client: Client?
        get() = getJsonObject(KEY_CLIENT, Client::class.java)
        set(value) = saveString(KEY_CLIENT, createJsonString(value))

    /**
     * Never null: a missing or unreadable value gives a new User().
     */
    var user: User
        get() = getJsonObject(KEY_USER, User::class.java) ?: User()
        set(value) = saveString(KEY_USER, createJsonString(value))

    /** When the last sign-in code was asked for (ms), for the wait before asking again. */
    var sendCodeTimestamp: Long
        get() = getLong(KEY_SEND_CODE_TIMESTAMP, 0L)
        set(value) = saveLong(KEY_SEND_CODE_TIMESTAMP, value)

    /** Forgets the client's phone: it belongs to the old country's phone format. */
    fun clearPhone() {
        // When no client is saved, none is saved afterwards either.
        client = client?.copy(phone = null)
    }
}
