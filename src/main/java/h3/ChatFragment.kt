package h3

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.chat.Message
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.UserPref
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.ChatCommand
import com.norneno.presentation.feature.main.activity.MainActivity

/**
 * The support chat: the client's messages with the shop, split by day, and a message to send. A chat
 * push while it is open loads the messages again. A client without a session is sent to log in.
 */
class ChatFragment : Fragment(R.layout.fragment_chat) {

    private val adapter = ChatAdapter()
    private val mainActivity get() = requireActivity() as MainActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a session the profile is shown instead, and the list is never set up.
        if (!UserPref.isUserRegistered()) return mainActivity.showMenuType(MenuTypeItem.PROFILE)
        view.findViewById<RecyclerView>(R.id.chat_list).adapter = adapter
        val input = view.findViewById<EditText>(R.id.chat_input)
        view.findViewById<View>(R.id.chat_send).setOnClickListener {
            val text = input.text.toString().trim()
            // Blank text is not sent. The input is emptied only once the server answers with the
            // messages.
            if (text.isNotEmpty()) load(ChatCommand(text)) { input.text = null }
        }
        loadMessages()
    }

    /** The messages as the server has them now. */
    fun loadMessages() = load(ChatCommand())

    private fun load(command: ChatCommand, sent: () -> Unit = {}) {
        // loadMessages may be called from outside, after the view is gone or the session has
        // ended.
        if (view == null || !UserPref.isUserRegistered()) return
        val callback = ErrorLoadCallback<List<Message>>()
        callback.setOnSuccess { messages ->
            if (view != null) {
                sent()
                adapter.messages = messages
                // Shows the newest message, which is at the bottom.
                requireView().findViewById<RecyclerView>(R.id.chat_list).scrollToPosition(adapter.itemCount - 1)
            }
        }
        mainActivity.controller().execute(command, callback)
    }
}
