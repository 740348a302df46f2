package q5

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps a phone number in [editText] written in its country's [mask], where each '#' stands for a
 * digit and every other character is shown as it is: "+7 (###) ###-##-##" turns typed "9123"
 * into "+7 (912) 3". The value is the number without the mask's signs: "+79123".
 */
class PhoneMask(private val editText: EditText, private val mask: String) : TextWatcher {

    /** What the mask writes before its first digit, e.g. "+7 (". */
    private val prefix = mask.substringBefore(SLOT)
    /**
     * The most digits the number holds: ten for "+7 (###) ###-##-##".
     */
    private val slots = mask.count { it == SLOT }
    /**
     * Set while this watcher's own replace runs, so the change it causes is not formatted again.
     */
    private var formatting = false

    init {
        editText.addTextChangedListener(this)
    }

    /**
     * The number typed, after the mask's own "+" and digits; empty while no digit is typed.
     */
    fun getValue(): String? {
        val digits = slotDigits(editText.text.toString())
        return if (digits.isEmpty()) "" else prefix.filter { it == '+' || it.isDigit() } + digits
    }

    /**
     * Goes through afterTextChanged, so the value is formatted just as typed text is.
     */
    fun setValue(value: String) = editText.setText(value)

    fun clear() = editText.setText("")

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        if (formatting || s == null) return
        val formatted = format(slotDigits(s.toString()))
        // Text already in form is left alone, which keeps the cursor where the user put it.
        if (formatted == s.toString()) return
        formatting = true
        s.replace(0, s.length, formatted)
        // After a reformat the cursor goes to the end.
        editText.setSelection(s.length)
        formatting = false
    }

    /**
     * The digits that go into the slots: the mask's own prefix digits (the 7 of "+7") are dropped
     * when the text starts with the prefix or a "+", or has more digits than slots; so are digits
     * past the last slot.
     */
    private fun slotDigits(text: String): String {
        val prefixDigits = prefix.filter { it.isDigit() }
        val digits = text.filter { it.isDigit() }
        // With "+7 (###)…", typed "79123456789" has 11 digits for 10 slots, so its leading 7 is
        // taken as the country's.
        val withPrefix = text.startsWith(prefix.trimEnd()) || text.startsWith("+") || digits.length > slots
        return (if (withPrefix) digits.removePrefix(prefixDigits) else digits).take(slots)
    }

    /**
     * The mask filled with [digits], cut after the last digit.
     */
    private fun format(digits: String): String {
        if (digits.isEmpty()) return ""
        val out = StringBuilder()
        var next = 0
        for (c in mask) {
            // Stops at the last digit, so the mask's signs after it are not shown: "912" gives "+7
            // (912".
            if (next == digits.length) break
            out.append(if (c == SLOT) digits[next++] else c)
        }
        return out.toString()
    }

    private companion object {
        const val SLOT = '#'
    }
}
