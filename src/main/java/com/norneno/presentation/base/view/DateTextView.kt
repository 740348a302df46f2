package com.norneno.presentation.base.view

import android.content.Context
import android.util.AttributeSet
import com.norneno.domain.managers.DateMapper
import com.norneno.presentation.base.view.base.BaseTextView
import java.util.Date

/**
 * Shows a date and time the way the app writes them ("Today, 14:05").
 */
class DateTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : BaseTextView(context, attrs) {

    var date: Date? = null
        set(value) {
            field = value
            // Null clears the text.
            text = value?.let(DateMapper::getFormattedDate).orEmpty()
        }
}
