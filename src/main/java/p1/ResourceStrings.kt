package p1

import androidx.annotation.DimenRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import com.norneno.domain.App
import com.norneno.domain.managers.TranslateStringManager
import v5.Router

/**
 * The app's texts and values by resource id, for code that holds no Context (Kotlin and Java).
 */
object ResourceStrings {

    /** The server's text for [id] (TranslateStringManager) where it sends one, else the resource's. */
    @JvmStatic
    fun getString(@StringRes id: Int): String = TranslateStringManager.getTranslateString(id)

    /**
     * An empty translation counts as none and gives null.
     */
    @JvmStatic
    fun getStringByName(name: String): String? = TranslateStringManager.getTranslateString(name, false).ifEmpty { null }

    /**
     * [id] names one of a plural family (`plurals_x_zero`, `plurals_x_one`, ...); the locale's category
     * for [quantity], read from R.plurals.plurals, picks the sibling. The template is formatted with
     * [formatArgs] when there are any, else returned as it is.
     */
    @JvmStatic
    fun getQuantityString(@StringRes id: Int, quantity: Int, vararg formatArgs: Any?): String {
        val template = TranslateStringManager.getTranslatedQuantityString(id, quantity)
        // With arguments, a literal % in the template must be written %%. Without arguments the
        // template comes back untouched.
        return if (formatArgs.isEmpty()) template else String.format(template, *formatArgs)
    }

    /**
     * The raw resource value, with no server translation.
     */
    @JvmStatic
    fun getInt(@IntegerRes id: Int): Int = App.instance.resources.getInteger(id)

    /** The app's router, which every screen navigates with. */
    @JvmStatic
    fun getRouter(): Router = App.instance.getRouter()

    /** In whole pixels. */
    @JvmStatic
    fun getDimension(@DimenRes id: Int): Int = App.instance.resources.getDimensionPixelSize(id)
}

/**
 * The Int here is a string resource id.
 */
fun Int.asString(): String = ResourceStrings.getString(this)

fun Int.toDimensionPixels(): Int = ResourceStrings.getDimension(this)
