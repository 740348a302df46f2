package progress

/**
 * A view that can show that it is loading.
 */
interface ProgressView {
    /**
     * Shows that a load is running; hideProgress takes that away again.
     */
    fun showProgress()
    fun hideProgress()
}
