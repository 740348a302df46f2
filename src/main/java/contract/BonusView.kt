/*
 * The bonus history is paged. The host registers its loaders through setFirstItemsRequest and
 * setMoreItemsRequest and answers them with showFirstPage or appendPage. A next-page request
 * carries a page number and the last bonus id.
 */
package contract

import com.norneno.data.ws.response.ClientBonusesResponse

/** The bonus history, paged: the host answers the first-page and next-page requests. */
interface BonusView {
    fun loadBonuses(showProgress: Boolean, loadCache: Boolean, clearCache: Boolean)
    fun updateEmptyState()
    fun showProgress()
    fun hideProgress()
    fun isListEmpty(): Boolean
    fun setFirstItemsRequest(requestFirstItems: (page: Int, showProgress: Boolean, loadCache: Boolean, clearCache: Boolean) -> Unit)
    fun setMoreItemsRequest(requestMoreItems: (page: Int, lastBonusId: String) -> Unit)
    fun showFirstPage(result: ClientBonusesResponse?)
    fun appendPage(result: ClientBonusesResponse?)
}
