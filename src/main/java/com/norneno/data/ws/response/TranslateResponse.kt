package com.norneno.data.ws.response

/** The server's texts by resource name, overriding the bundled ones. */
class TranslateResponse : BaseResponse<Map<String, String>>()
