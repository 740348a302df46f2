package expand

import adapter.HistoryAdapter

/** A list row with a part that opens and closes. */
interface ExpandableItem {

    /** Told the row's new state when the user opens or closes it. */
    fun interface ExpandListener : HistoryAdapter.ExpandListener
}
