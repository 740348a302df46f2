package e1

import com.NorneNo.Spb1000Obedov.R

/**
 * The views' attribute arrays, read by index. Each array's attributes sort by name in the index
 * order the views read (aapt orders a styleable by attribute id, and ids follow the names).
 */
object ViewStyleables {
    /** IconDateTextView: icon tint, icon position, icon margin, (icon size), icon, ellipsize, max lines, text style. */
    val iconDateTextView: IntArray = R.styleable.IconDateTextView

    /** Buttons: the text's string resource. */
    val buttonStyleable: IntArray = R.styleable.PrimaryButtonView
}

/**
 * The same ordering rule holds here: renaming an attribute can shift its index and change what the
 * view reads.
 */
object AppStyleable {
    /** IndicatorCounterView: font, (colour), outer size, (colour), inner size, count, (colour), text size, (style). */
    val indicatorCounterView: IntArray = R.styleable.IndicatorCounterView
}
