package com.norneno.data.ws.response

/** The company's requisites, its documents (links) and the support address. */
class DocumentsResponse : BaseResponse<DocumentsResponse.Documents>() {
    /**
     * Each part may be null when the server leaves it out.
     */
    class Documents(
        val requisites: List<Requisite>? = null,
        val documents: List<Document>? = null,
        val supportEmail: String? = null
    )

    class Requisite(val key: String? = null, val value: String? = null)

    class Document(val id: String? = null, val link: String? = null)
}
