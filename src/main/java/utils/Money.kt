package utils

import com.norneno.data.pref.LocationPref
import java.math.BigDecimal

/*
 * Prices and bonuses as the chosen location writes them. The country's cost format is a format
 * string with the amount as %1$s and the currency as %2$s ("%1$s %2$s" when it has none); prices
 * round to the branch's precision with its rounding mode.
 */

private const val DEFAULT_COST_FORMAT = "%1\$s %2\$s"

/**
 * Going through toString keeps 0.1 as 0.1 instead of its binary value. With precision 2 and
 * HALF_UP, 12.345 gives 12.35.
 */
private fun Number.rounded(precision: Int): BigDecimal =
    BigDecimal(toString()).setScale(precision, LocationPref.getRoundMode())

/** The price rounded as the location's prices are. */
fun Number.formatCost(): Double = rounded(LocationPref.getRoundPrecision()).toDouble()

/**
 * Rounds through Double, then narrows back to Float.
 */
fun Float.roundCost(): Float = formatCost().toFloat()

/** True when the price rounds to nothing. */
fun Double.isZero(): Boolean = formatCost() == 0.0

/** The price with the currency: "350 ₽"; rounded unless told otherwise. */
fun Number.toMoneyFormat(rounded: Boolean = true): String {
    // An empty stored format falls back to the amount followed by the currency.
    val format = LocationPref.getCostFormat().ifEmpty { DEFAULT_COST_FORMAT }
    // Unrounded amounts only lose their trailing zeros.
    val amount = if (rounded) rounded(LocationPref.getRoundPrecision()).toPlainString() else formatAmount()
    // trim drops the space left by an empty currency: "350 " becomes "350".
    return String.format(format, amount, LocationPref.getCurrency()).trim()
}

fun formatPrice(cost: Number): String = cost.toMoneyFormat()

/** The number alone, without trailing zeros: 12.50 gives "12.5". */
fun Number.formatAmount(): String = BigDecimal(toString()).stripTrailingZeros().toPlainString()

/** Bonuses rounded to the bonus precision: "120". */
fun Number.formatBonuses(): String = rounded(LocationPref.getBonusesRound()).stripTrailingZeros().toPlainString()

/** Bonuses rounded to the bonus precision, with the bonus currency: "120 B". */
fun Number.toBonusesFormat(): String = "${formatBonuses()} ${LocationPref.getBonusCurrency()}".trim()
