package app.display

/** Image ratios of the catalog, as height over width. */
object ImageRatios {

    enum class Ratio(private val width: Int, private val height: Int) {
        DEFAULT_DESKTOP_FLOAT(5, 3),
        DEFAULT_MOBILE_APPS_FLOAT(2, 1),
        ONE_ONE_FLOAT(1, 1),
        FOUR_THREE_FLOAT(4, 3),
        SIXTEEN_NINE_FLOAT(16, 9);

        /**
         * Height over width: SIXTEEN_NINE_FLOAT gives 9 / 16 = 0.5625.
         */
        fun asFloat() = height.toFloat() / width
    }

    /** "w:h" (such as "4:3") as h / w; anything else gives the mobile default. */
    fun parseRatio(ratio: String): Float {
        // Anything other than two parts gives the default, as do non-numbers and values of 0 or
        // less. "4:3" gives 0.75.
        val (width, height) = ratio.split(':').map { it.trim().toFloatOrNull() }.takeIf { it.size == 2 } ?: listOf(null, null)
        return if (width != null && height != null && width > 0 && height > 0) height / width
        else Ratio.DEFAULT_MOBILE_APPS_FLOAT.asFloat()
    }
}
