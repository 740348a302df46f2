package com.norneno.presentation.feature.feedback.view

import com.norneno.data.ws.response.FeedBackResponse
import com.norneno.data.ws.response.OrderFeedBackResponse
import java.io.File
import k3.FeedBackAdapter
import m3.FeedBackFilter
import progress.ProgressView

/** The reviews screen as its host drives it; the listeners reach the adapter, so it is set first. */
interface FeedBackView : ProgressView {
    fun setFeedBackAdapter(adapter: FeedBackAdapter?)
    /**
     * The first-items requester gets the filter and page with the loading flags as loadFeedBacks
     * passed them.
     */
    fun setFirstItemsRequester(requestFirstItems: (filter: FeedBackFilter, page: Int, showProgress: Boolean, loadCache: Boolean, clearCache: Boolean) -> Unit)
    fun setMoreItemsRequester(requestMoreItems: (filter: FeedBackFilter, page: Int, requestKey: Any?) -> Unit)
    fun clear()
    fun clearAdapterItems()
    fun isListEmpty(): Boolean

    /** A further page, after the shown reviews. */
    fun showFeedBacks(result: FeedBackResponse?)

    /** The first page, in place of the shown reviews. */
    fun onFeedBacksLoaded(result: FeedBackResponse?)
    fun showOrderFeedBack(result: OrderFeedBackResponse?)
    /**
     * The rate and the image score travel as strings, and every value may be null.
     */
    fun setSendFeedBackListener(sendFeedBackListener: (orderId: String?, comment: String?, rate: String?, imageScore: String?) -> Unit)
    fun setImageSendClickListener(imageSendFeedBackClickListener: (source: Int?) -> Unit)
    fun onImageSelected(imageFile: File?)
    fun scrollToPositionDelayed(position: Int)
    /**
     * loadCache defaults to true and clearCache to false.
     */
    fun loadFeedBacks(showProgress: Boolean, loadCache: Boolean = true, clearCache: Boolean = false)
}
