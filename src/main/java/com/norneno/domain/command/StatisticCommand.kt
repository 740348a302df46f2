package com.norneno.domain.command

import com.NorneNo.Spb1000Obedov.BuildConfig
import com.norneno.data.ws.response.BaseResponse

/** Tells the server that the app started for the chosen branch, and in which version. */
class StatisticCommand : Command<Void>("statistic", BaseResponse::class.java) {
    /**
     * The platform and version fields of CheckVersionAppCommand, plus chain and branch.
     */
    override fun params() = location() + mapOf("platform" to "android", "version_code" to BuildConfig.VERSION_CODE)

    /**
     * Only success matters: the callback always gets null.
     */
    override fun result(reply: BaseResponse<*>): Void? = null
}
