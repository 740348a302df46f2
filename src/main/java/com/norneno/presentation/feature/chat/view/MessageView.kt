/*
 * Renders one chat bubble from a Message. It picks the sender label, bubble tint and text color by
 * whether the sender is the client, and makes every occurrence of each parsed link clickable. It
 * then places a fresh ChatStatusView beside the text, moving it below the text once layout shows
 * more than one line. A null model still binds: the name is shown, operator styling is used and
 * the text is left untouched.
 */
package com.norneno.presentation.feature.chat.view

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.doOnPreDraw
import chatstatus.ChatStatusView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.chat.ChatUser
import com.norneno.data.dto.chat.Message
import com.norneno.data.pref.UserPref
import com.google.android.material.color.MaterialColors
import app.display.DrawableTintUtils
import app.display.LinkParser
import app.display.ThemeColors
import extensions.merchantGradientColors
import p1.openUrl
import p1.asString
import extensions.bindView as view

class MessageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val senderName by view<TextView>(R.id.message_sender_name)
    private val backgroundLayout by view<LinearLayout>(R.id.message_background)
    private val textMessage by view<TextView>(R.id.message_text)
    private val bottomTimeStatus by view<FrameLayout>(R.id.bottom_time_status)
    private val endTimeStatus by view<FrameLayout>(R.id.end_time_status)

    init {
        inflate(context, R.layout.custom_chat_message, this)
    }

    fun bindMessage(model: Message?) {
        val textColor: Int

        // A null flag or a null model counts as shown; only an explicit false hides the name.
        if (model?.isShownName == true || model?.isShownName == null) {
            senderName.visibility = View.VISIBLE
        } else {
            senderName.visibility = View.GONE
        }
        // Anything other than CLIENT, including a null model, gets operator styling.
        if (model?.from == ChatUser.CLIENT) {
            senderName.text = UserPref.client?.name ?: R.string.chat_client.asString()

            backgroundLayout.background.setTint(ThemeColors.levelThree(context))
            textColor = MaterialColors.getColor(context, R.attr.colorMainText, Color.BLACK)
        } else {
            senderName.text = R.string.chat_operator.asString()

            DrawableTintUtils.tint(
                backgroundLayout.background,
                context.merchantGradientColors(),
                DrawableTintUtils.TintMode.SRC
            )
            textColor = MaterialColors.getColor(context, R.attr.colorButtonText, Color.BLACK)
        }
        senderName.setTextColor(textColor)
        textMessage.setTextColor(textColor)
        // With null text nothing here clears textMessage, so it keeps whatever it showed before.
        model?.text?.let { text ->
            val links = LinkParser.parse(text)
            if (links.isNullOrEmpty()) {
                textMessage.text = text
            }

            textMessage.movementMethod = LinkMovementMethod.getInstance()
            textMessage.setText(text, TextView.BufferType.SPANNABLE)
            val spannable = textMessage.text as Spannable

            // Make every occurrence of each link clickable
            links.forEach {
                var indexLinkStart = -1
                while (true) {
                    // The search resumes two characters past the previous start (one from the
                    // increment below, one here), so for link "a.io" in "a.io a.io" the hits are 0
                    // and 5, and the loop ends when indexOf returns -1.
                    indexLinkStart = text.indexOf(it, indexLinkStart + 1)
                    if (indexLinkStart == -1) {
                        break
                    }
                    spannable.setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                context.openUrl(it, true)
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                // Keeps links in the bubble's text color, while the base class
                                // still applies its other link styling.
                                ds.color = textColor
                            }
                        }, indexLinkStart, indexLinkStart + it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    indexLinkStart++
                }
            }
        }

        val view = ChatStatusView(context).apply {
            bindChatStatus(model)
        }

        // Clearing both containers first removes a status view left in either slot by an earlier
        // bind.
        endTimeStatus.removeAllViews()
        bottomTimeStatus.removeAllViews()
        endTimeStatus.addView(view)

        // Runs once before the next draw, when lineCount reflects the laid-out text; multi-line
        // messages move the status from the end slot to the bottom slot.
        textMessage.doOnPreDraw {
            if (textMessage.lineCount > 1) {
                endTimeStatus.removeAllViews()
                bottomTimeStatus.addView(view)
            }
        }
    }
}
