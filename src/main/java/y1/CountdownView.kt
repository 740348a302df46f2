/*
 * The text is centred once, at creation. setMinutes fills the countdown_minutes resource format
 * with the number through String.format, using the default locale.
 */
package y1

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.base.BaseTextView
import p1.ResourceStrings

/**
 * A number of minutes, shown as "45 min".
 */
class CountdownView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : BaseTextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
    }

    fun setMinutes(minutes: Int) {
        text = String.format(ResourceStrings.getString(R.string.countdown_minutes), minutes)
    }
}
