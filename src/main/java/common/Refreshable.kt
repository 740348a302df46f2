package common

/** A row of a card whose divider goes when it is the card's last. */
interface Refreshable {
    /**
     * refresh does no more than this unless an implementer overrides it.
     */
    fun hideDivider()

    /** Shows the row as the last of its card. */
    fun refresh() = hideDivider()
}
