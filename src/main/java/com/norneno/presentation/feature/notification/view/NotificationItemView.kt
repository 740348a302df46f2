/*
 * Fills a notification card. With a null or empty title, the message goes into the title slot in
 * the regular style and the separate message line is hidden. Otherwise the title is shown in
 * semibold with the message below it. The date is set in both cases.
 */
package com.norneno.presentation.feature.notification.view

import android.content.Context
import android.util.AttributeSet
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.Notification
import com.norneno.presentation.base.view.IconDateTextView
import com.norneno.presentation.base.view.shadowRoundedView.ShadowRoundedView
import extensions.bindView
import extensions.hide
import extensions.setVisible as show

class NotificationItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ShadowRoundedView(context, attrs, defStyleAttr) {

    private val titleTextView by bindView<IconDateTextView>(R.id.item_notification_title)
    private val messageTextView by bindView<IconDateTextView>(R.id.item_notification_text)
    private val dateTextView by bindView<IconDateTextView>(R.id.item_notification_date)

    fun bind(notification: Notification) {
        if (notification.title.isNullOrEmpty()) {
            titleTextView.setTextStyle(R.style.MainTextView)
            titleTextView.setText(notification.message)
            messageTextView.hide()
        } else {
            titleTextView.setTextStyle(R.style.MainTextViewSemiBold)
            titleTextView.setText(notification.title)
            // The message line is shown explicitly because an earlier bind of this view without a
            // title may have hidden it.
            messageTextView.show()
            messageTextView.setText(notification.message)
        }

        dateTextView.setDate(notification.date)
    }
}
