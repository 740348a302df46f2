/*
 * The address reaches the fragment as Gson JSON in its arguments under ADDRESS, and onViewCreated
 * parses it back into the form. With no address the key holds null and no address is set. Saving
 * sends the form's address to the server with ClientAddressCommand.
 */
package v2

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.NorneNo.Spb1000Obedov.R
import com.google.gson.Gson
import com.norneno.data.dto.address.Address
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.command.ClientAddressCommand
import com.norneno.presentation.base.view.toolbar.FSToolbar
import com.norneno.presentation.feature.address.view.AddressDetailsView
import p1.ResourceStrings
import p1.showDialog
import r1.runCommand
import v1.addAction

/** The profile's address form (AddressDetailsView): a new delivery address, or the one given to edit, saved on the server. */
class ProfileEditFragment : Fragment(R.layout.fragment_address_details) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout's root must be an AddressDetailsView, or this cast throws.
        val details = view as AddressDetailsView
        view.findViewById<FSToolbar>(R.id.addressToolbar).navigationClickListener = { ResourceStrings.getRouter().back() }
        // With no regional settings, the form gets an empty field list.
        details.setPersonalInfo(SettingsPref.getRegionalSettings()?.fields.orEmpty())
        arguments?.getString(ADDRESS)?.let { details.setAddress(Gson().fromJson(it, Address::class.java)) }
        // On save, progress shows while ClientAddressCommand runs. An error only hides the
        // progress and stays on the form, and success goes back. The second listener shows a
        // message in a dialog with one OK button.
        details.setListeners({ address ->
            details.showProgress()
            runCommand(ClientAddressCommand(address), onError = { details.hideProgress() }) { ResourceStrings.getRouter().back() }
        }) { message -> context?.showDialog(message) { addAction {} } }
    }

    companion object {
        private const val ADDRESS = "address"

        fun create(address: Address?) = ProfileEditFragment().apply { arguments = bundleOf(ADDRESS to address?.let { Gson().toJson(it) }) }
    }
}
