package com.norneno.domain.command

import com.norneno.data.pref.BasketPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.BaseResponse

/** Asks the server to push a reminder about the saved basket; the server checks its items first. */
class ReminderInitCommand : Command<Void>("reminder/init", BaseResponse::class.java) {
    /**
     * With no saved basket the items list is empty; only food id and count go, without modifiers.
     */
    override fun params() = location() + mapOf(
        "push_token" to SettingsPref.getPushToken(),
        "session_id" to UserPref.sessionId,
        "items" to BasketPref.getBasketItems()?.items.orEmpty().map { mapOf("food_id" to it.foodId, "count" to it.count) },
    )

    /**
     * The flag is set only once the server accepts the reminder.
     */
    override fun result(reply: BaseResponse<*>): Void? = null.also { SettingsPref.setNeedBasketReminder(true) }
}
