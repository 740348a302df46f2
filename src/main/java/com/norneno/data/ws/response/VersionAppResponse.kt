package com.norneno.data.ws.response

/** Whether a newer app version than this one is published, and its name. */
class VersionAppResponse : BaseResponse<VersionAppResponse.Version>() {
    /**
     * False when there is no data or the flag was not sent.
     */
    val isExistNewVersion: Boolean get() = data?.isExistNewVersion == true
    val version: String? get() = data?.version

    class Version(val isExistNewVersion: Boolean = false, val version: String? = null)
}
