/*
 * Lets the user search for an address and pick a location from the matches. Query text from the
 * SearchView goes out through textListener. The caller answers with showResults, which fills the
 * list and decides what the notice button says, and a tapped row goes back through selectListener.
 * resetResults is the shared way back to an empty list with the tap-an-address prompt, used on
 * close, on each new result set and on expand changes.
 */
package com.norneno.presentation.feature.search.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import adapters.LocationAdapter

import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.SearchView
import com.norneno.presentation.base.view.ShadowNotifyButton

import keyboard.KeyboardHelper

import p1.ResourceStrings
import extensions.bindView as lazyFindView

class SearchLocationView : RelativeLayout {

    // <---------------------------------------------------------------------------------------------
    // region VARIABLES

    private val searchNotify by lazyFindView<ShadowNotifyButton>(R.id.searchNotify)
    private val searchLocationRecycler by lazyFindView<RecyclerView>(R.id.searchLocationListRecycler)
    private val searchView by lazyFindView<SearchView>(R.id.searchLocationListSearch)

    /**
     * Mirrors the rows last given to the adapter. resetResults clears it, and showResults or the
     * expand handler fills it again.
     */
    private val locations = ArrayList<Any>()
    private val locationAdapter by lazy {
        // Reads selectListener at tap time, so setSelectListener may be called before or after the
        // adapter is created. With no listener set, a tap does nothing.
        LocationAdapter { location -> selectListener?.invoke(location) }
    }

    private var textListener: ((String) -> Unit)? = null
    private var selectListener: ((Any) -> Unit)? = null

    // endregion

    // <---------------------------------------------------------------------------------------------
    // region CONSTRUCTOR

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    // endregion

    // <---------------------------------------------------------------------------------------------
    // region PUBLIC

    fun onSearchCleared() {}

    fun showResults(address: String, items: List<Any>) {
        resetResults()

        locations.addAll(items)
        // The not-found notice needs both no matches and a non-empty address. With no matches and
        // an empty address, the notice button is hidden.
        if (items.isEmpty() && address.isNotEmpty()) {
            setShadowButtonVisibility(true)
            searchNotify.setTitle(R.string.search_not_found_address)
        } else {
            setShadowButtonVisibility(false)
        }
        // The adapter is attached here and not at inflation, so the list has no adapter until the
        // first result set arrives.
        searchLocationRecycler.adapter = locationAdapter
        locationAdapter.setItems(items)
    }

    fun bindSearchView() {

        searchView.apply {

            onQueryRxTextChanged = {
                textListener?.invoke(it)
            }

            onCloseCLick = {
                resetResults()
            }
        }
    }

    fun setExpandListener(expandListener: (Boolean) -> Unit) {
        // Keeps the shown rows across the reset, so an expand change leaves the list as it was but
        // puts the tap-an-address prompt back before telling the caller.
        searchView.onExpandedChanged = { isExpanded ->
            val shown = locations.toList()
            resetResults()
            locations.addAll(shown)
            locationAdapter.setItems(locations)
            expandListener.invoke(isExpanded)
        }
    }

    fun setSelectListener(selectListener: (Any) -> Unit) {
        this.selectListener = selectListener
    }

    fun setExpanded(expand: Boolean) {
        if (expand) {
            // Only expanding hides the keyboard; collapsing leaves it as it is.
            KeyboardHelper.hide()
        }

        searchView.setExpanded(expand)
    }

    fun setTextListener(onTextListener: (String) -> Unit) {
        this.textListener = onTextListener
    }
    // endregion

    // <---------------------------------------------------------------------------------------------
    // region PRIVATE

    private fun resetResults() {
        locations.clear()
        locationAdapter.setItems(locations)

        setShadowButtonVisibility(true)
        searchNotify.setTitle(ResourceStrings.getString(R.string.search_tap_address))
    }

    private fun setShadowButtonVisibility(isShow: Boolean) {
        searchNotify.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    // endregion

    // region SUPER

    override fun onFinishInflate() {
        super.onFinishInflate()


        searchLocationRecycler.layoutManager = LinearLayoutManager(context)
        searchView.setHintText(ResourceStrings.getString(R.string.search_location_tap_address))
    }

    // endregion
}
