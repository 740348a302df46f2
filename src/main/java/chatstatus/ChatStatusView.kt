package chatstatus

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import com.norneno.data.dto.chat.Message
import com.norneno.domain.managers.DateMapper

/** The time of a chat message, in its bubble. */
class ChatStatusView(context: Context) : AppCompatTextView(context) {

    fun bindChatStatus(model: Message?) {
        // A message without a date shows an empty time, not the text left over from an earlier
        // bind.
        text = model?.date?.let(DateMapper::getFormattedTime).orEmpty()
        textSize = 11f
        alpha = 0.7f
    }
}
