package m4

/** The client's data on the app's screen. */
interface ActivityHost {
    /**
     * Shows the client's current name.
     */
    fun updateClientName()

    /**
     * Loads the client's data again.
     */
    fun reloadClientData()
}
