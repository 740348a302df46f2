/*
 * Flattens the chat's messages into rows for the list: a day label (the message date in short
 * form) goes before the first message of each new day. Each row is drawn by a MessageView or a
 * DateChatView, chosen by its type.
 */
package h3

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norneno.data.dto.chat.Message
import com.norneno.domain.managers.DateMapper
import com.norneno.presentation.feature.chat.view.DateChatView
import com.norneno.presentation.feature.chat.view.MessageView

/** The chat's rows: each message, and before the first message of each day that day. */
class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Mixed rows of Message objects and day label Strings, rebuilt whenever messages is set.
     */
    private var rows: List<Any> = emptyList()

    var messages: List<Message> = emptyList()
        set(value) {
            field = value
            var day: String? = null
            rows = value.flatMap { message ->
                val date = message.date?.let(DateMapper::getFormattedDateShort)
                // A message with no date gets no label and keeps the current day; e.g. dates X, X,
                // none, Y give "X", m1, m2, m3, "Y", m4.
                listOfNotNull(date.takeIf { it != day }, message).also { day = date ?: day }
            }
            notifyDataSetChanged()
        }

    override fun getItemCount() = rows.size

    /**
     * 1 means a message and 0 a day label; onCreateViewHolder relies on the same numbers.
     */
    override fun getItemViewType(position: Int) = if (rows[position] is Message) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = if (viewType == 1) MessageView(parent.context) else DateChatView(parent.context)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is Message -> (holder.itemView as MessageView).bindMessage(row)
            else -> (holder.itemView as DateChatView).setDate(row as String)
        }
    }
}
