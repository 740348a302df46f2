package com.norneno.domain.command

import com.NorneNo.Spb1000Obedov.BuildConfig
import com.norneno.data.ws.response.VersionAppResponse

/** Asks whether a newer app version than this build is out. */
class CheckVersionAppCommand : Command<VersionAppResponse>("version", VersionAppResponse::class.java) {
    /**
     * Sends no location: only the platform and this build's version code.
     */
    override fun params() = mapOf("platform" to "android", "version_code" to BuildConfig.VERSION_CODE)
}
