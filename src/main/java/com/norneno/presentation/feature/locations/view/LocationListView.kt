/*
 * Lists locations vertically with a search box that filters them by name and an optional button
 * that opens the map screen. setItems keeps a full copy and a filtered copy of the data and
 * attaches the adapter. Once bindSearch has been called, each query change rebuilds the filtered
 * copy from the full one and passes it to the adapter. Taps on a row reach whichever select
 * listener was set last.
 */
package com.norneno.presentation.feature.locations.view

import adapters.LocationAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.locations.LocationModel
import com.norneno.presentation.base.view.PrimaryButtonView
import com.norneno.presentation.base.view.SearchView
import extensions.router
import extensions.bindView as viewById
import keyboard.KeyboardHelper
import x1.AppScreens

class LocationListView : RelativeLayout {

    private val recyclerView: RecyclerView by viewById(R.id.locationListRecycler)
    private val searchView: SearchView by viewById(R.id.locationListSearch)
    private val goToMapButton: PrimaryButtonView by viewById(R.id.goToMap)
    /**
     * The adapter's callback reads selectListener when a row is tapped, so setSelectListener may
     * be called before or after setItems.
     */
    private val adapter: LocationAdapter by lazy {
        LocationAdapter { selectListener?.invoke(it) }
    }

    private val items: MutableList<LocationModel> = mutableListOf()
    private val filteredItems: MutableList<LocationModel> = mutableListOf()
    private var selectListener: ((LocationModel) -> Unit)? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    private fun openMap(view: View) {
        router().navigateTo(AppScreens.mapScreen(fromLocations = true), false)
    }

    /**
     * Matching ignores case and looks anywhere in the name, so the query "pr" keeps a location
     * named "Prospekt"; an empty query restores the whole list.
     */
    private fun filter(query: String) {
        filteredItems.clear()
        if (query.isEmpty()) {
            filteredItems.addAll(items)
        } else {
            filteredItems.addAll(items.filter { it.name.contains(query, true) })
        }
        adapter.setItems(filteredItems)
    }

    fun setItems(items: List<LocationModel>) {
        this.items.clear()
        this.items.addAll(items)
        filteredItems.clear()
        filteredItems.addAll(items)
        adapter.setItems(items)
        // The lazily built adapter is attached to the list only here, so the list stays empty
        // until setItems is first called.
        recyclerView.adapter = adapter
    }

    fun setGoToMapVisible(state: Boolean) {
        goToMapButton.isVisible = state
        // Hiding the button leaves any earlier click listener in place; showing it sets the map
        // navigation listener again.
        if (state) {
            goToMapButton.setOnClickListener { openMap(it) }
        }
    }

    /**
     * Filtering stays off until this is called, because no other code here subscribes to query
     * changes.
     */
    fun bindSearch() {
        searchView.onQueryTextChanged = { query ->
            filter(query)
        }
    }

    fun setExpandedListener(expandListener: (Boolean) -> Unit) {
        searchView.onExpandedChanged = { expandListener(it) }
    }

    fun setSelectListener(selectListener: (LocationModel) -> Unit) {
        this.selectListener = selectListener
    }

    fun setSearchVisible(show: Boolean) {
        if (show) {
            // The keyboard is only shown here when the search expands; collapsing it does not hide
            // the keyboard.
            KeyboardHelper.show()
        }
        searchView.setExpanded(show)
    }

}
