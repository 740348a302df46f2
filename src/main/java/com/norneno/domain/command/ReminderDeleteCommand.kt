/*
 * Cancels the reminder on the server, then records locally that none is wanted.
 */
package com.norneno.domain.command

import com.norneno.data.pref.SettingsPref
import com.norneno.data.ws.response.BaseResponse

/** Cancels this device's basket reminder. */
class ReminderDeleteCommand : Command<Void>("reminder/delete", BaseResponse::class.java) {
    override fun params() = emptyMap<String, Any?>()

    /**
     * The flag is cleared only after a good reply; the caller gets null.
     */
    override fun result(reply: BaseResponse<*>): Void? = null.also { SettingsPref.setNeedBasketReminder(false) }
}
