package attempts

/** How many times the customer asked for a sign-in code in this run; the server picks how it sends the next one by it. */
object SendAttempts {
    /**
     * Kept in memory only, so it starts again from 0 when the process restarts.
     */
    var count = 0
}
