package user

import com.norneno.data.dto.Client
import com.norneno.data.dto.Gender
import com.norneno.presentation.base.view.toolbar.FSToolbar

/** The profile screen. */
interface UserView {
    fun setOnLogout(onLogout: () -> Unit)
    fun setOnRefresh(onRefresh: () -> Unit)

    /** [onDataRequest] gets the e-mail that the client's data is to be sent to. */
    fun setOnDataRequest(onDataRequest: (String) -> Unit)
    fun setClient(client: Client?)
    fun getToolbar(): FSToolbar
    fun showProgress()
    fun hideProgress()

    /** Keeps the edited name, birthday and gender, so that [restoreDraft] shows them again after a failed save. */
    fun saveDraft()
    fun restoreDraft()

    /** [onDataDelete]: the client confirmed that all their data is to be deleted. */
    fun setOnDataDelete(onDataDelete: () -> Unit)

    /** [onSave] gets the name, the birthday ("yyyy-MM-dd") and the gender. */
    fun setOnSave(onSave: (String?, String?, Gender?) -> Unit)
}
