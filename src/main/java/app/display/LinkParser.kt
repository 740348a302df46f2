package app.display

import android.util.Patterns

/** Finds the web links in a text. */
object LinkParser {

    /** Each link once, in the order they first appear. */
    fun parse(text: String): List<String> =
        Patterns.WEB_URL.toRegex().findAll(text).map { it.value }.distinct().toList()
}
