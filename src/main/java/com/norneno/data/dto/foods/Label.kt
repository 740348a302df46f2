package com.norneno.data.dto.foods

import android.graphics.Color

/** A tag on a food ("new", "spicy") with its colours as "#RRGGBB". */
class Label(val name: String? = null, val textColor: String? = null, val bgColor: String? = null) {
    /**
     * A colour without its '#' gets one; a null or unparsable colour falls back to the default.
     */
    fun getTextColorInt() = parse(textColor, Color.WHITE)

    fun getBgColorInt() = parse(bgColor, Color.GRAY)

    private fun parse(color: String?, default: Int) =
        runCatching { Color.parseColor(if (color?.startsWith("#") == false) "#$color" else color) }.getOrDefault(default)
}
