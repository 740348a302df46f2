package f5

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.Client
import com.norneno.data.pref.UserPref
import com.norneno.domain.command.ClientCommand
import com.norneno.domain.command.ClientDataCommand
import com.norneno.domain.command.UpdateClientCommand
import com.norneno.domain.exception.UpdateBirthdayException
import com.norneno.presentation.feature.main.activity.MainActivity
import p1.ResourceStrings
import p1.showMessageDialog
import r1.runCommand
import user.UserView
import x1.AppScreens

/** The profile (UserViewImpl): the client as the server has them, their changes, the data requests, logging out. */
class ProfileFragment : Fragment(R.layout.fragment_profile) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val user = view as UserView
        user.setClient(UserPref.client)
        user.setOnRefresh { load(user) }
        user.setOnSave { name, birthday, gender ->
            user.saveDraft()
            user.showProgress()
            runCommand(UpdateClientCommand(name, birthday, gender), onError = { error ->
                user.hideProgress()
                user.restoreDraft()
                if (error is UpdateBirthdayException) context?.showMessageDialog(R.string.error_update_birthday) {}
            }) { loaded(user, it?.data) }
        }
        user.setOnDataRequest { email -> request(ClientDataCommand(email), R.string.data_sent) }
        user.setOnDataDelete { request(ClientDataCommand(null), R.string.data_deleted) }
        user.setOnLogout {
            UserPref.saveSessionId(null)
            UserPref.client = null
            MainActivity.getCurrent()?.updateClientName()
            ResourceStrings.getRouter().navigateTo(AppScreens.login(), true)
        }
        user.showProgress()
        load(user)
    }

    private fun load(user: UserView) = runCommand(ClientCommand(), onError = { user.hideProgress() }) { loaded(user, it?.data) }

    private fun loaded(user: UserView, client: Client?) {
        user.setClient(client)
        user.hideProgress()
        MainActivity.getCurrent()?.updateClientName()
    }

    private fun request(command: ClientDataCommand, @StringRes done: Int) =
        runCommand(command) { context?.showMessageDialog(done) {} }
}
