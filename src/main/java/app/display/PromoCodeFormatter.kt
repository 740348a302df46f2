package app.display

/** Promo and referral codes: [codeLength] letters and digits, in capitals. */
object PromoCodeFormatter {

    /**
     * formatCode does not check this length. Input with no letters or digits gives null there.
     */
    fun codeLength() = 6

    /** The code as the server takes it. */
    fun formatCode(code: String): String? = code.filter(Char::isLetterOrDigit).uppercase().ifEmpty { null }

    /** The code as it is shown. */
    fun format(code: String?): String? = code?.uppercase()
}
