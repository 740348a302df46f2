package contract

import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.TextData
import com.norneno.data.dto.address.Address

/** The form of a delivery address: the settings' address fields first, then the address being edited. */
interface AddressDetailsContract {
    /**
     * Results come back only through these callbacks: the address on success, a message on
     * failure.
     */
    fun setListeners(addressSuccess: (Address) -> Unit, addressFailure: (String) -> Unit)
    fun setAddress(address: Address)
    fun setPersonalInfo(items: Map<PersonalFields, List<TextData>>)
    fun showProgress()
    fun hideProgress()
}
