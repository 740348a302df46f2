package com.norneno.data.ws.response

/** Whether a newer app [version] than this one is published. */
class VersionAppResponse(val isExistNewVersion: Boolean = false, val version: String? = null) : BaseResponse<Any>()
