package p1

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.pref.SettingsPref
import com.google.android.material.color.MaterialColors
import kotlin.math.roundToInt

/**
 * Colours, sizes and device facts read from a Context, in the static form.
 */
object ContextUtils {

    /**
     * Black when the theme lacks the attribute.
     */
    @ColorInt
    fun getAttrColor(context: Context, @AttrRes attr: Int): Int = MaterialColors.getColor(context, attr, Color.BLACK)

    /**
     * The app's main colour: the shop's accent colour, or else the theme's.
     */
    @ColorInt
    fun getAccentColor(context: Context): Int = resolveColor(SettingsPref.getColorAccent(), context, R.attr.colorAccent)

    @ColorInt
    fun getBackgroundColor(context: Context): Int = getAttrColor(context, R.attr.colorBackground)

    fun getDimensionPixels(context: Context, @DimenRes id: Int): Int = context.resources.getDimensionPixelSize(id)

    /**
     * Rounded to the nearest pixel. For example, 5 dp at density 2.75 is 13.75, so 14 px.
     */
    fun dpToPx(context: Context, dp: Number): Int = (dp.toFloat() * context.resources.displayMetrics.density).roundToInt()

    /**
     * The catalogue shows two items a row: the shop asks for it and the screen is a phone's.
     */
    fun isTwoColumnLayout(context: Context): Boolean = SettingsPref.isItemsInTwoColumns() && !context.isTabletScreen()

    /**
     * Without telephony the device cannot place calls.
     */
    fun isCallAvailable(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

    fun copyToClipboard(context: Context, label: String, text: String?) {
        // With no clipboard service nothing is copied. A null text is copied as an empty string.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text.orEmpty()))
    }
}

/**
 * The colour named by [colorName] (hex digits, with or without "#"), or else the theme's [fallbackAttr].
 */
@ColorInt
fun resolveColor(colorName: String?, context: Context, @AttrRes fallbackAttr: Int): Int =
    colorName?.let { runCatching { Color.parseColor("#" + it.removePrefix("#")) }.getOrNull() }
        ?: ContextUtils.getAttrColor(context, fallbackAttr)

@ColorInt
fun Context.getAttrColor(@AttrRes attr: Int): Int = ContextUtils.getAttrColor(this, attr)

/**
 * The main colour is the accent colour.
 */
@ColorInt
fun Context.getMainColor(): Int = ContextUtils.getAccentColor(this)

@ColorInt
fun Context.getBackgroundColor(): Int = ContextUtils.getBackgroundColor(this)

@ColorInt
fun Context.getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

fun Context.getDrawableCompat(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(this, id)

fun Context.getDimenPx(@DimenRes id: Int): Int = ContextUtils.getDimensionPixels(this, id)

fun Context.dpToPx(dp: Number): Int = ContextUtils.dpToPx(this, dp)

fun Context.isLayoutRtl(): Boolean = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

/**
 * The smallest width does not change on rotation, so a tablet stays a tablet in either
 * orientation.
 */
fun Context.isTabletScreen(): Boolean = resources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP

private const val TABLET_MIN_WIDTH_DP = 600

/**
 * Opens [url] in the app that shows it, as a new task when [newTask].
 */
fun Context.openUrl(url: String?, newTask: Boolean = false) {
    // A null url opens nothing.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url ?: return))
    // An Activity can only be started from a context that is not an Activity when this flag is
    // set.
    if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

fun Context.sendEmail(email: String, subject: String, text: String) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, text)
    // Throws ActivityNotFoundException when no app handles mailto.
    startActivity(intent)
}

/** "#RRGGBB", for HTML. */
fun Int.toCssColor(): String = String.format("#%06X", this and 0xFFFFFF)

/** Dp in whole pixels. */
fun Float.toPx(resources: Resources): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, resources.displayMetrics).toInt()
