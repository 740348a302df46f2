/*
 * Loads the client's notifications once, through the activity's controller, and on success sets a
 * new adapter over the received list on the RecyclerView. Rows keep the list's order as the
 * command returned it. Without a session the profile screen is shown instead and nothing is
 * loaded.
 */
package s4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.Notification
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.UserPref
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.GetNotificationsCommand
import com.norneno.presentation.feature.main.activity.MainActivity
import com.norneno.presentation.feature.notification.view.NotificationItemView

/** The notifications the shop sent the client, newest first. A client without a session is sent to log in. */
class NotificationsFragment : Fragment(R.layout.fragment_notifications) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val mainActivity = requireActivity() as MainActivity
        if (!UserPref.isUserRegistered()) return mainActivity.showMenuType(MenuTypeItem.PROFILE)
        val list = view.findViewById<RecyclerView>(R.id.notifications_list)
        val callback = ErrorLoadCallback<List<Notification>>()
        // The adapter holds the received list itself, so showing new notifications takes a new
        // adapter.
        callback.setOnSuccess { notifications ->
            list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = notifications.size

                // The row holder adds nothing; each row's view does its own binding.
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.list_item_notification, parent, false)
                ) {}

                // The cast needs the root of list_item_notification to be a NotificationItemView.
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
                    (holder.itemView as NotificationItemView).bind(notifications[position])
            }
        }
        mainActivity.controller().execute(GetNotificationsCommand(), callback)
    }
}
