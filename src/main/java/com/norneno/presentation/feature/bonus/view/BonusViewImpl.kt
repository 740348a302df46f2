/*
 * Hosts the paged bonus history screen: a toolbar, a pull-to-refresh list, an empty-state button
 * and a progress indicator, behind the BonusView contract. Loading goes through two callbacks
 * registered by setFirstItemsRequest and setMoreItemsRequest; until they are set, loadBonuses and
 * load-more requests do nothing. Results come back through showFirstPage, which replaces the
 * adapter's items and shows either the list or the empty view, and through appendPage, which adds
 * items to the list. The adapter, layout manager and listeners are only wired once onFinishInflate
 * has run.
 */
package com.norneno.presentation.feature.bonus.view

import adapters.BonusesAdapter
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.bonuses.BonusReport
import com.norneno.data.ws.response.ClientBonusesResponse
import com.norneno.presentation.base.view.ShadowNotifyButton
import com.norneno.presentation.base.view.layoutManager.FSStaggeredGridLayoutManager
import com.norneno.presentation.base.view.toolbar.FSToolbar
import contract.BonusView
import utils.ListUtils
import p1.ViewExtensions.bindView
import p1.ContextUtils.getAccentColor as getPrimaryColor
import p1.ViewExtensions.hide
import extensions.isEmpty
import extensions.router
import p1.ViewExtensions.setVisible
import p1.ViewExtensions.setVisible as show
import x1.AppScreens
import h1.ReloadNotifier

class BonusViewImpl @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), BonusView {

	private val toolbarView: FSToolbar by bindView(this, R.id.bonusesToolbar)
	private val refreshView: SwipeRefreshLayout by bindView(this, R.id.bonusesRefresh)
	private val recyclerView: RecyclerView by bindView(this, R.id.bonusesRecycler)
	private val emptyView: ShadowNotifyButton by bindView(this, R.id.bonusesEmpty)
	private val progressView: View by bindView(this, R.id.bonusesProgressView)

	private var layoutManager: FSStaggeredGridLayoutManager? = null

	/**
	 * Set from outside; receives the page plus the showProgress, loadCache and clearCache flags.
	 */
	private var firstItemsRequest: ((page: Int, showProgress: Boolean, loadCache: Boolean, clearCache: Boolean) -> Unit)? = null
	/**
	 * Set from outside; receives the page and the id of the last loaded bonus.
	 */
	private var moreItemsRequest: ((page: Int, lastBonusId: String) -> Unit)? = null
	private val bonusesAdapter: BonusesAdapter by lazy { BonusesAdapter() }

	/**
	 * Requests the first page with the adapter's current page, turns off the adapter's loading
	 * state, and hides the list when a progress indicator is requested.
	 */
	override fun loadBonuses(showProgress: Boolean, loadCache: Boolean, clearCache: Boolean) {
		ReloadNotifier.notifyReload()
		val page = bonusesAdapter.currentPage
		bonusesAdapter.setLoading(false)
		setVisible(recyclerView, !showProgress)
		firstItemsRequest?.invoke(page, showProgress, loadCache, clearCache)
	}

	/**
	 * Only ever shows the empty view, since hiding it is left to showFirstPage, and always stops
	 * the refresh spinner.
	 */
	override fun updateEmptyState() {
		if (bonusesAdapter.isEmpty()) {
			show(emptyView)
		}
		refreshView.isRefreshing = false
	}

	override fun hideProgress() {
		hide(progressView)
	}

	override fun showProgress() {
		show(progressView)
	}

	override fun isListEmpty(): Boolean = bonusesAdapter.items.isEmpty()

	override fun setFirstItemsRequest(requestFirstItems: (Int, Boolean, Boolean, Boolean) -> Unit) {
		this.firstItemsRequest = requestFirstItems
	}

	override fun setMoreItemsRequest(requestMoreItems: (Int, String) -> Unit) {
		this.moreItemsRequest = requestMoreItems
	}

	/**
	 * Lets the layout manager recompute its span count for the new configuration; before inflation
	 * the manager is still null and this does nothing.
	 */
	override fun onConfigurationChanged(newConfig: Configuration?) {
		super.onConfigurationChanged(newConfig)
		layoutManager?.refreshSpanCount()
	}

	override fun onFinishInflate() {
		super.onFinishInflate()
		toolbarView.apply {
			setTitle(R.string.bonus_history)
			navigationClickListener = { router().back() }
		}

		refreshView.apply {
			setColorSchemeColors(getPrimaryColor(this@BonusViewImpl.context))
			// A pull refreshes with no progress indicator, skips the cache and clears it.
			setOnRefreshListener {
				loadBonuses(false, false, true)
			}
		}

		layoutManager = FSStaggeredGridLayoutManager(context, 1)
		recyclerView.apply {
			layoutManager = this@BonusViewImpl.layoutManager
			adapter = bonusesAdapter
		}
		// When more items are needed, the adapter passes the last item, and notifyBonusSelected
		// turns it into a next-page request.
		bonusesAdapter.setLoadMoreListener { item ->
			notifyBonusSelected(item)
		}

		emptyView.setTitleAndButton(R.string.bonuses_empty_title, R.string.basket_empty_button)
		emptyView.setOnButtonClickListener { openBonusScreen() }
	}

	private fun applyFirstPage(result: ClientBonusesResponse?) {
		refreshView.isRefreshing = false
		bonusesAdapter.setItems(result?.data)
	}

	override fun showFirstPage(result: ClientBonusesResponse?) {
		// A null result or empty data shows the empty view and hides the list; any data does the
		// opposite.
		setVisible(emptyView, ListUtils.isNullOrEmpty(result?.data))
		setVisible(recyclerView, !ListUtils.isNullOrEmpty(result?.data))
		applyFirstPage(result)
	}

	override fun appendPage(result: ClientBonusesResponse?) {
		bonusesAdapter.addItems(result?.data)
	}

	/**
	 * Ignores a null item; otherwise requests the adapter's current page with that bonus's id as
	 * the point to continue from.
	 */
	private fun notifyBonusSelected(
			lastBonus: BonusReport?
	) {
		lastBonus ?: return
		val page = bonusesAdapter.currentPage
		moreItemsRequest?.invoke(page, lastBonus.id)
	}

	private fun openBonusScreen() {
		router().navigateTo(AppScreens.bonusesScreen(), false)
	}
}
