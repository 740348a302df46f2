package com.norneno.data.dto

/** The signed-in customer as the server knows them. [dateOfBirth] is "yyyy-MM-dd". */
data class Client(
    val userId: String? = null,
    val name: String? = null,
    val dateOfBirth: String? = null,
    val gender: Gender? = null,
    val phone: Phone? = null,
    val balance: Double? = null,
    val promoCode: String? = null,
    val qrCode: String? = null,
    val barCode: String? = null
) {
    /**
     * The number comes with its formatId; User keeps the same pairing for phones typed into forms.
     */
    class Phone(val number: String? = null, val formatId: String? = null)
}
