package session

import com.norneno.data.pref.UserPref

/** Signs the customer out on this device: the session and the client it belongs to are forgotten. */
object SessionCleaner {
    /**
     * Only the session and the client are cleared; other saved user data stays.
     */
    fun clear() {
        UserPref.saveSessionId(null)
        UserPref.client = null
    }
}
