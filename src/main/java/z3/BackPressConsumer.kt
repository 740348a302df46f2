package z3

/** A screen that may take a back press itself (true: taken). */
interface BackPressConsumer {
    /**
     * Returning false leaves the back press to the host's usual handling.
     */
    fun consumeBack(): Boolean
}
