package com.norneno.domain.command

import com.norneno.data.ws.response.DocumentsResponse

/** The company's requisites, its documents and the support address. */
class GetDocumentsCommand : Command<DocumentsResponse>("documents", DocumentsResponse::class.java) {
    /**
     * Sends only chain and branch; no session.
     */
    override fun params() = location()
}
