/*
 * Builds the address list itself. Once the view exists, it fetches the client's addresses by
 * command and adds one text row per address to a LinearLayout. A row tap, or the add button, opens
 * the details screen with that address, or with null for a new one.
 */
package com.norneno.presentation.feature.address

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.address.Address
import com.norneno.domain.command.ClientAddressesCommand
import com.norneno.presentation.base.view.base.BaseTextView
import com.norneno.presentation.base.view.toolbar.FSToolbar
import p1.ResourceStrings
import p1.setTextStyle
import r1.runCommand
import x1.AppScreens

/** The client's delivery addresses: a tap edits one, the button adds one. */
class AddressesFragment : Fragment(R.layout.fragment_addresses) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<FSToolbar>(R.id.addressesToolbar).navigationClickListener = { ResourceStrings.getRouter().back() }
        view.findViewById<View>(R.id.addressesAdd).setOnClickListener { open(null) }
        val list = view.findViewById<LinearLayout>(R.id.addressesList)
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_big_half)
        // Rows are added only when the command answers, and a null reply adds none.
        runCommand(ClientAddressesCommand()) { addresses ->
            addresses?.forEach { address ->
                list.addView(BaseTextView(list.context).apply {
                    // A missing name or address string is dropped, so the row shows a single line.
                    // With both, the name is on the first line and the address under it.
                    text = listOfNotNull(address.name, address.addressString).joinToString("\n")
                    setTextStyle(R.style.ValueTextStyle)
                    setPadding(padding, padding, padding, padding)
                    setOnClickListener { open(address) }
                })
            }
        }
    }

    private fun open(address: Address?) = ResourceStrings.getRouter().navigateTo(AppScreens.addressDetailsScreen(address), false)
}
