package app.display

import com.norneno.data.dto.locations.PhoneFormat

/** Phone numbers as the server keeps them and as the country's format shows them. */
object PhoneFormatter {

    private const val SLOT = '#'

    /**
     * [phone] in the mask of [format], its last digits in the slots: "9001234567" in
     * "+7 (###) ###-##-##" is "+7 (900) 123-45-67". Without a mask the phone as it is.
     */
    fun format(phone: String?, format: PhoneFormat?): String? {
        val mask = format?.mask ?: return phone
        val digits = phone?.filter(Char::isDigit) ?: return null
        // Extra leading digits are dropped: with 10 slots, "79001234567" starts at its second
        // digit.
        var next = digits.length - minOf(digits.length, mask.count { it == SLOT })
        // Slots without a digit become spaces; trim() removes those at the ends.
        return mask.map { if (it == SLOT) digits.getOrNull(next++) ?: ' ' else it }.joinToString("").trim()
    }

    /** The phone that was typed, as the server takes it (its digits, and the leading "+"), or null when it doesn't match [regular]. */
    fun formatPhone(value: String, regular: String?): String? =
        value.filter { it.isDigit() || it == '+' }.takeIf { regular == null || Regex(regular).matches(it) }
}
