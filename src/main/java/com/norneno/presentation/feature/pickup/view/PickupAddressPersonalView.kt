/*
 * Pickup address list with a search field opened from the toolbar. The caller passes the full list
 * to filterAddresses, which stores it. Query changes and search expand or collapse then re-filter
 * that stored list and hand the result to the adapter. Tapping an address calls
 * selectAddressListener, and the map button's handler is supplied by the caller. While the search
 * is expanded, the toolbar is hidden.
 */
package com.norneno.presentation.feature.pickup.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.presentation.base.view.PrimaryButtonView
import com.norneno.presentation.base.view.SearchView
import com.norneno.presentation.base.view.toolbar.FSToolbar
import keyboard.KeyboardHelper
import java.util.Locale
import m2.SearchToolbarItem
import extensions.bindView
import extensions.hide
import extensions.setVisible as show
import t4.AddressListAdapter

class PickupAddressPersonalView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private var pickupAddresses: List<PickupAddress>? = null

    /**
     * Bound to the same id as pickupAddressesSearch, so both names refer to one view.
     */
    private val searchView by bindView<SearchView>(R.id.pickupAddressesSearch)
    private val pickupAddressesToolbar by bindView<FSToolbar>(R.id.pickupAddressesToolbar)
    private val goToMapButton by bindView<PrimaryButtonView>(R.id.goToMap)
    private val pickupAddressesList by bindView<RecyclerView>(R.id.pickupAddressesList)
    private val pickupAddressesSearch by bindView<SearchView>(R.id.pickupAddressesSearch)

    private val listAdapter by lazy { AddressListAdapter() }
    var selectAddressListener: ((PickupAddress) -> Unit)? = null

    init {
        inflate(context, R.layout.custom_dialog_pickup_addresses, this)

        pickupAddressesList.adapter = listAdapter
        pickupAddressesList.layoutManager = LinearLayoutManager(context)
        pickupAddressesToolbar.navigationClickListener = { }

        val searchItem = SearchToolbarItem()
        searchItem.setIcon(R.drawable.ic_action_search)
        searchItem.setOnClick { this.setSearchVisible(true) }

        pickupAddressesToolbar.addItem(searchItem)


        this.searchView.apply {
            // Until filterAddresses has been called once nothing is stored, so typing shows no
            // change.
            onQueryTextChanged = { filter ->  pickupAddresses?.let { filterAddresses(it, filter) } }
            // Expanding or collapsing the search resets the filter to an empty string, which shows
            // the full stored list again.
            onExpandedChanged = { visible ->
                pickupAddresses?.let { filterAddresses(it) }
                if (visible) pickupAddressesToolbar.hide()
                else pickupAddressesToolbar.show()
            }
        }
    }

    /**
     * Matches are case-insensitive substrings of the name, with both sides lowercased in the US
     * locale, and an empty filter matches every address. For example, the filter "Nev" matches
     * "nevsky prospect" but not "Moskovsky".
     */
    fun filterAddresses(pickupAddresses: List<PickupAddress>, filter: String = "") {
        this.pickupAddresses = pickupAddresses
        val filteredAddresses = pickupAddresses.filter {
            it.name.lowercase(Locale.US).contains(filter.lowercase(Locale.US))
        }
        showAddresses(filteredAddresses)

    }
    private fun showAddresses(pickupAddresses: List<PickupAddress>) {
        // The click handler is set again on every refresh and reads selectAddressListener at tap
        // time, so later assignments still take effect.
        listAdapter.setOnAddressClick { selectAddressListener?.invoke(it) }
        listAdapter.setItems(pickupAddresses)
    }

    private fun setSearchVisible(visible: Boolean) {
        // The keyboard is hidden only when the search opens and is left untouched on close.
        if (visible) KeyboardHelper.hide()
        pickupAddressesSearch.setExpanded(visible)
    }

    fun setOnButtonClickListener(listener: View.OnClickListener) {
        goToMapButton.setOnClickListener(listener)
    }
}
