/*
 * A feedback screen view that lists reviews, lets the user switch between all reviews and their
 * own, and passes load requests to callbacks set from outside. setFeedBackAdapter must run before
 * loading works: it attaches the adapter to the recycler view, adopts the adapter's filter and
 * routes the adapter's load-more events to moreItemsRequester. First-page loads go through
 * loadFeedBacks, which sends the current filter and the adapter's current page to
 * firstItemsRequester. Results return through showFeedBacks (append) or onFeedBacksLoaded
 * (replace), both dropping banned ids first.
 */
package com.norneno.presentation.feature.feedback.view

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.feedback.FeedBack
import com.norneno.data.pref.FeedbackBanPref
import com.norneno.data.ws.response.FeedBackResponse
import com.norneno.data.ws.response.OrderFeedBackResponse
import com.norneno.presentation.base.view.layoutManager.FSStaggeredGridLayoutManager
import com.norneno.presentation.base.view.toolbar.FSToolbar
import h1.ReloadNotifier
import java.io.File
import m2.SearchToolbarItem
import m3.FeedBackFilter
import p1.ContextUtils.getAccentColor
import extensions.bindView as viewLazy
import k3.FeedBackAdapter
import com.norneno.presentation.base.view.ProgressView

class FeedBackViewImpl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
                                                                RelativeLayout(context, attrs, defStyleAttr), FeedBackView {

    /**
     * Set by setFirstItemsRequester and nulled by clear; while null, loadFeedBacks sends no
     * request.
     */
    private var firstItemsRequester: ((filter: FeedBackFilter, page: Int, showProgress: Boolean, loadCache: Boolean, clearCache: Boolean) -> Unit)? = null
    /**
     * Called by loadMoreAfterFeedBack with the id of the last shown feedback as requestKey.
     */
    private var moreItemsRequester: ((filter: FeedBackFilter, page: Int, requestKey: Any?) -> Unit)? = null

    private var adapter: FeedBackAdapter? = null

    private var layoutManager: FSStaggeredGridLayoutManager? = null
    /**
     * toggleFilter swaps only between FEEDBACK_USER and FEEDBACK_ALL, so any other value becomes
     * FEEDBACK_USER on the next tap.
     */
    private var feedBackFilter: FeedBackFilter = FeedBackFilter.FEEDBACK_ALL
    private var toolbarMenu: SearchToolbarItem? = null

    private val progressView by viewLazy<ProgressView>(R.id.progress_view_feedback)
    private val recyclerView by viewLazy<RecyclerView>(R.id.list_feedback)
    private val refreshLayout by viewLazy<SwipeRefreshLayout>(R.id.swipe_refresh_feedback)

    private val toolbar by viewLazy<FSToolbar>(R.id.feedback_toolbar)

    override fun setFeedBackAdapter(adapter: FeedBackAdapter?) {
        this.adapter = adapter
        // A filter carried by the adapter overrides the view's own, so the title and later
        // requests match it; a null adapter or filter keeps the current one.
        adapter?.filter?.let {
            feedBackFilter = it
            updateToolbarTitle()
        }

        // setup FSStaggeredGridLayoutManager
        layoutManager = FSStaggeredGridLayoutManager(context, 1)

        // setup recycler view with FSStaggeredGridLayoutManager and adapter
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = this.adapter
        // Load-more events from this adapter turn into moreItemsRequester calls keyed by the last
        // feedback.
        this.adapter?.setLoadMoreListener { loadMoreAfterFeedBack(it) }
    }

    override fun setFirstItemsRequester(requestFirstItems: (filter: FeedBackFilter, page: Int,
                                                   showProgress: Boolean, loadCache: Boolean,
                                                   clearCache: Boolean) -> Unit) {
        firstItemsRequester = requestFirstItems
    }

    override fun setMoreItemsRequester(requestMoreItems: (filter: FeedBackFilter, page: Int, requestKey: Any?) -> Unit) {
        moreItemsRequester = requestMoreItems
    }

    /**
     * After this, loads and load-more calls do nothing until a new adapter and requesters are set.
     */
    override fun clear() {
        firstItemsRequester = null
        moreItemsRequester = null

        adapter = null
        recyclerView.adapter = null
    }

    override fun clearAdapterItems() {
        adapter?.clearItems()
    }

    override fun showProgress() {
        progressView.showProgress()
    }

    override fun hideProgress() {
        // Also ends a pull-to-refresh spinner, so one call stops both indicators.
        if (refreshLayout.isRefreshing) {
            refreshLayout.isRefreshing = false
        }

        progressView.hideProgress()
    }

    override fun isListEmpty(): Boolean {
        // With no adapter this reports false, treating the list as non-empty.
        return adapter?.feedBacks?.isEmpty() ?: false
    }

    private fun filterBannedFeedBacks(result: FeedBackResponse?): List<FeedBack>? {
        // local filter banned feedBacks
        return result?.feedBacks?.filter {
            // Items whose id is in the ban list never reach the adapter; a null response yields
            // null.
            !FeedbackBanPref.banList.contains(it.id)
        }
    }

    override fun showFeedBacks(result: FeedBackResponse?) {
        // add feedBacks to adapter
        adapter?.addFeedBacks(filterBannedFeedBacks(result))
    }

    override fun onFeedBacksLoaded(result: FeedBackResponse?) {
        // Replaces the adapter's items, unlike showFeedBacks, which appends.
        refreshLayout.isRefreshing = false
        // set feedBacks to adapter
        adapter?.setFeedBacks(filterBannedFeedBacks(result))
    }

    override fun showOrderFeedBack(result: OrderFeedBackResponse?) {
        adapter?.setOrderFeedBack(result)
    }

    override fun setSendFeedBackListener(sendFeedBackListener: ((orderId: String?, comment: String?, rate: String?, imageScore: String?) -> Unit)) {
        // Only reaches an adapter already set; if called before setFeedBackAdapter the listener is
        // dropped.
        adapter?.setSendFeedBackListener(sendFeedBackListener)
    }

    override fun setImageSendClickListener(imageSendFeedBackClickListener: ((source: Int?) -> Unit)) {
        adapter?.setImageSendClickListener(imageSendFeedBackClickListener)
    }

    override fun onImageSelected(imageFile: File?) {
        adapter?.setImageFile(imageFile)
    }

    override fun scrollToPositionDelayed(position: Int) {
        // The scroll runs 300 ms later on the main looper, not at once.
        Handler(Looper.getMainLooper()).postDelayed({
            recyclerView.smoothScrollToPosition(position)
        }, 300)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        refreshLayout.setColorSchemeColors(getAccentColor(context))

        refreshLayout.setOnRefreshListener {
            // Pull-to-refresh reloads without the progress view, skipping cache and asking for it
            // to be cleared.
            loadFeedBacks(showProgress = false, loadCache = false, clearCache = true)
        }

        setupToolbar()
    }

    /**
     * Span count is recomputed on a configuration change such as rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // update recycler view layout manager
        layoutManager?.refreshSpanCount()
    }

    override fun loadFeedBacks(showProgress: Boolean, loadCache: Boolean, clearCache: Boolean) {
        // Notifies reload even when there is no adapter and the method returns before any request.
        ReloadNotifier.notifyReload()
        // get current adapter page
        val currentPage = adapter?.currentPage ?: return

        // The adapter's loading flag is cleared before a fresh first-page request.
        adapter?.isLoading = false

        // set current filter to adapter
        adapter?.setFilter(feedBackFilter)

        // call request with current page
        firstItemsRequester?.invoke(feedBackFilter, currentPage, showProgress, loadCache, clearCache)
    }

    private fun setupToolbar() {
        val menuItem = SearchToolbarItem()
        toolbar.addItem(menuItem)
        // Tapping flips the filter, reloads, then updates title and icon.
        menuItem.setOnClick {
            toggleFilter()
            updateToolbarTitle()
        }
        toolbarMenu = menuItem
        updateToolbarTitle()
    }

    private fun loadMoreAfterFeedBack(lastFeedback: FeedBack?) {
        // Without a last feedback there is no key, so no request is made.
        lastFeedback ?: return

        // get current adapter page
        val currentPage = adapter?.currentPage ?: return

        // call request with current page
        moreItemsRequester?.invoke(feedBackFilter, currentPage, lastFeedback.id)
    }

    private fun toggleFilter() {
        feedBackFilter = if (feedBackFilter == FeedBackFilter.FEEDBACK_USER) FeedBackFilter.FEEDBACK_ALL else FeedBackFilter.FEEDBACK_USER
        // Reloads with progress shown, using the page the adapter reports.
        loadFeedBacks(true)
    }

    private fun updateToolbarTitle() {
        // The icon shows the other filter: the all-reviews title gets the "my" icon and vice
        // versa; other filters leave both unchanged.
        when (feedBackFilter) {
            FeedBackFilter.FEEDBACK_ALL -> {
                toolbar.setTitle(R.string.title_reviews_all)
                toolbarMenu?.setIcon(R.drawable.ic_feedback_my)
            }

            FeedBackFilter.FEEDBACK_USER -> {
                toolbar.setTitle(R.string.title_reviews_my)
                toolbarMenu?.setIcon(R.drawable.ic_feedback_all)
            }

            else -> {
            }
        }
    }
}
