/*
 * Shows one feedback entry as a card with its date, text, author name or an anonymous label,
 * status icon, optional image and optional answer. bind stores the feedback, user filter and
 * options callback, then fills each child view in turn. The private helpers and click handlers all
 * read the stored feedBack, so bind must run before they do. The shadow colour depends on the user
 * filter and on whether the feedback is published. Long answers sit behind a button that slides
 * them into view, and tapping the image opens it in a dialog.
 */
package com.norneno.presentation.feature.feedback.view

import android.content.Context
import android.transition.Slide
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.ColorInt
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.feedback.FeedBack
import com.norneno.data.dto.feedback.FeedBackType
import com.norneno.presentation.base.view.IconDateTextView
import com.norneno.presentation.base.view.IconImageView
import com.norneno.presentation.base.view.PrimaryButtonView
import com.norneno.presentation.base.view.WebImageView
import com.norneno.presentation.base.view.shadowRoundedView.ShadowRoundedView
import dialog.ImageDialog
import m3.FeedBackFilter
import app.display.DrawableTintUtils
import extensions.bindView as findView
import p1.getColorCompat
import p1.getMainColor
import p1.getAttrColor as resolveColorAttr
import extensions.setVisible
import r1.ControllerHolder

class FeedBackItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ShadowRoundedView(context, attrs, defStyleAttr) {

    private val dateTextView: IconDateTextView by findView(R.id.item_feedback_date)
    private val textFeedBack: IconDateTextView by findView(R.id.item_feedback_text)
    private val answerText: IconDateTextView by findView(R.id.item_feedback_answer)
    private val statusTextView: IconDateTextView by findView(R.id.item_feedback_status)
    private val imageView: WebImageView by findView(R.id.item_feedback_image)
    private val imageViewBackground: FrameLayout by findView(R.id.item_feedback_image_background)
    private val answerView: View by findView(R.id.answer_view)
    private val itemFeedbackOptions: IconImageView by findView(R.id.item_feedback_options)
    private val itemFeedbackAnswerButton: PrimaryButtonView by findView(R.id.item_feedback_answer_button)
    private val itemFeedbackAnswerContainer: FrameLayout by findView(R.id.item_feedback_answer_container)

    /**
     * Colours are resolved lazily, so each theme or resource lookup happens once, on first use.
     */
    private val mainShadowColor: Int
            by lazy { context.resolveColorAttr(R.attr.colorShadow) }
    private val peaGreenColor: Int
            by lazy { context.getColorCompat(R.color.pea_green) }
    private val pinkishRedColor: Int
            by lazy { context.getColorCompat(R.color.pinkish_red) }

    /**
     * With userType FEEDBACK_USER, a published feedback gets a pea green shadow and an unpublished
     * one gets pinkish red. Any other filter, including null, uses the theme's colorShadow.
     */
    @get:ColorInt
    private val shadowColor: Int
        get() = if (userType == FeedBackFilter.FEEDBACK_USER) {
            if (feedBack.isPublished) peaGreenColor else pinkishRedColor
        } else {
            mainShadowColor
        }

    /**
     * Set only in bind; reading it earlier, for example through an image tap, throws because it is
     * lateinit.
     */
    private lateinit var feedBack: FeedBack
    private var userType: FeedBackFilter? = null

    /**
     * Called with the feedback id and whether that feedback already has a non-empty answer.
     */
    private var optionsListener: ((String, Boolean) -> Unit)? = null

    private fun applyShadowColor() {
        setShadowColor(shadowColor)
    }

    private fun bindStatus() {
        // Only NEGATIVE and POSITIVE restyle statusTextView. Any other status keeps the colour and
        // icon left by an earlier bind.
        when (feedBack.status) {
            FeedBackType.NEGATIVE -> {
                with(statusTextView) {
                    setTextColor(pinkishRedColor)
                    setIconResource(R.drawable.ic_negative_feedback, true)
                }
            }
            FeedBackType.POSITIVE -> {
                with(statusTextView) {
                    setTextColor(peaGreenColor)
                    setIconResource(R.drawable.ic_positive_feedback, true)
                }
            }
            else -> {}
        }
    }

    private fun bindName() {
        with(feedBack.name) {
            // A null or empty name shows the anonymous label instead. The name shares
            // statusTextView with the status icon and colour set in bindStatus.
            if (this.isNullOrEmpty()) {
                statusTextView.setText(R.string.feedback_anonymous_name)
            } else {
                statusTextView.setText(feedBack.name)
            }
        }
    }

    private fun bindImage() {
        with(imageViewBackground) {
            // Clips the image to the background's outline shape.
            clipToOutline = true
            setVisible(!feedBack.imageUrl.isNullOrEmpty())
        }
        // With no URL the container is hidden and no load starts, so the image view keeps whatever
        // it showed before.
        if (!feedBack.imageUrl.isNullOrEmpty()) {
            with(imageView) {
                loadImage(feedBack.imageUrl, false, scaleType = ImageView.ScaleType.CENTER_CROP)
            }
        }
    }

    private fun bindOptionsClick() {
        itemFeedbackOptions.setOnClickListener { onOptionsClick() }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The options icon is tinted once, at inflation, with the main colour using SRC_IN.
        DrawableTintUtils.tint(itemFeedbackOptions.drawable, context.getMainColor(), DrawableTintUtils.TintMode.SRC_IN)
        imageView.setOnClickListener { onImageClick() }
    }

    fun bind(
        feedBack: FeedBack,
        userType: FeedBackFilter?,
        optionsListener: ((String, Boolean) -> Unit)?
    ) {
        this.optionsListener = optionsListener
        this.feedBack = feedBack
        this.userType = userType
        with(dateTextView) {
            setDate(feedBack.date)
        }
        textFeedBack.setText(feedBack.text)
        bindName()
        bindStatus()
        bindImage()
        // Runs after feedBack and userType are stored, because the shadowColor getter reads both.
        applyShadowColor()
        bindOptionsClick()
        bindAnswer()
    }

    private fun bindAnswer() {
        if (!feedBack.answer.isNullOrEmpty()) {
            itemFeedbackAnswerButton.setVisible(false)
            answerView.setVisible(true)
            answerText.setText(feedBack.answer)
            // Long answers are hidden behind the answer button
            answerText.addPreDrawListener {
                itemFeedbackAnswerButton.setVisible(it > 6)
                answerView.setVisible(it <= 6)
            }
        } else {
            itemFeedbackAnswerButton.setVisible(false)
            answerView.setVisible(false)
        }
        // The listener is set in both branches, but the button can only be tapped when the
        // pre-draw check has made it visible.
        itemFeedbackAnswerButton.setOnClickListener { onAnswerButtonClick() }
    }

    private fun onAnswerButtonClick() {
        // The slide targets only answer_view and lasts 600 ms. beginDelayedTransition has to come
        // before the visibility changes so the transition can capture and animate them.
        val transition = Slide(Gravity.BOTTOM)
        transition.duration = 600
        transition.addTarget(R.id.answer_view)
        TransitionManager.beginDelayedTransition(itemFeedbackAnswerContainer, transition)
        itemFeedbackAnswerButton.setVisible(false)
        answerView.setVisible(true)
    }

    private fun onOptionsClick() {
        // For example, a feedback with an answer passes its id and true, and one with a null or
        // empty answer passes false.
        optionsListener?.invoke(feedBack.id, !feedBack.answer.isNullOrEmpty())
    }

    private fun onImageClick() {
        if (!feedBack.imageUrl.isNullOrEmpty()) {
            (context as? ControllerHolder)?.let {
                ImageDialog(
                    fragmentManager = it.supportFragmentManager,
                    imageUrl = feedBack.imageUrl!!
                ).show()
            }
        }
    }
}
