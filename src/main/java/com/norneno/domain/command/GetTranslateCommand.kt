package com.norneno.domain.command

import com.norneno.data.ws.response.TranslateResponse
import java.util.Locale

/** The server's texts for the device language, by resource name. */
class GetTranslateCommand : Command<TranslateResponse>("translates", TranslateResponse::class.java) {
    /**
     * Sends only the language code (e.g. "en"), not the country; no location.
     */
    override fun params() = mapOf("language" to Locale.getDefault().language)
}
