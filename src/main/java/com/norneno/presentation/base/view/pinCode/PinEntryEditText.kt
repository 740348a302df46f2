package com.norneno.presentation.base.view.pinCode

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import com.norneno.presentation.base.view.base.BaseEditText
import p1.setTextWatcher

/**
 * The field for a confirmation code of digits.
 */
class PinEntryEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : BaseEditText(context, attrs) {

    init {
        // Digits only, with the number keyboard.
        inputType = InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Empty, never null, when there is no text.
     */
    val pinCode: String
        get() = text?.toString().orEmpty()

    fun setCode(code: String) = setText(code)

    fun clearCode() = setText("")

    /**
     * [listener] gets the code after every change.
     */
    fun setPinCodeListener(listener: (String) -> Unit) = setTextWatcher(listener = listener)
}
