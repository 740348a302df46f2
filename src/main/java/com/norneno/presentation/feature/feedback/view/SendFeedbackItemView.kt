/*
 * A feedback card that switches between a collapsed "write feedback" prompt and an expanded form
 * where the user picks an order, chooses a positive or negative rating, types text and attaches a
 * photo. Inflation wires the buttons and the bonus label. The host then calls setCallbacks to
 * supply the listeners and the RecyclerView used for the expand animation, bindOrderFeedbacks to
 * fill the order picker, and setImageFile after a photo is chosen. The selected order and image
 * live in fields until reset clears them, and the send button hands them to the send listener
 * together with the text and rating.
 */
package com.norneno.presentation.feature.feedback.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.feedback.FeedBackType
import com.norneno.data.dto.feedback.OrderFeedback
import com.norneno.data.pref.SettingsPref
import com.norneno.data.ws.response.OrderFeedBackResponse
import com.norneno.domain.utility.NorneNoDateFormat
import com.norneno.presentation.base.view.IconImageView
import com.norneno.presentation.base.view.WebImageView
import com.norneno.presentation.base.view.shadowRoundedView.ShadowRoundedView
import app.display.BackgroundDrawableFactory
import events.AppEvents
import java.io.File
import java.util.Date
import org.greenrobot.eventbus.EventBus
import progress.ProgressView
import state.UiSaver
import utils.DialogUtils
import utils.ParameterSelector
import p1.ResourceStrings
import extensions.bindView
import p1.ContextUtils.dpToPx
import utils.formatAmount
import p1.ContextUtils.getBackgroundColor
import androidx.core.content.ContextCompat.getColor
import p1.ContextUtils.getAttrColor as getColorFromAttr
import androidx.core.content.ContextCompat.getDrawable
import extensions.hide
import extensions.hideKeyboard
import p1.setMaxLength
import extensions.setVisible
import vectordrawable.VectorIconDrawable

class SendFeedbackItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ShadowRoundedView(context, attrs, defStyleAttr), ProgressView {

    private val writeFeedbackContainer by bindView<View>(R.id.item_write_feedback_container)
    private val writeFeedbackBonus by bindView<TextView>(R.id.item_send_feedback_bonus)
    private val feedbackContainer by bindView<View>(R.id.item_send_feedback_container)
    private val imageView by bindView<WebImageView>(R.id.item_send_feedback_image)
    private val feedbackText by bindView<TextView>(R.id.item_send_feedback_text)
    private val positiveButton by bindView<TextView>(R.id.item_send_feedback_positive)
    private val negativeButton by bindView<TextView>(R.id.item_send_feedback_negative)
    private val closeSend by bindView<IconImageView>(R.id.item_send_feedback_close)

    private val selectOrder by bindView<TextView>(R.id.item_send_feedback_select_order)
    private val selectOrderIcon by bindView<View>(R.id.item_send_feedback_select_icon)
    private val selectOrderProgress by bindView<View>(R.id.item_send_feedback_select_progress)

    private val sendButton by bindView<View>(R.id.item_send_feedback_send)

    private val dateFormat by lazy { NorneNoDateFormat("dd MMMM") }

    private val addPhotoDrawable by lazy { getDrawable(context, R.drawable.ic_add_photo) }
    private val peaGreenColor by lazy { getColor(context, R.color.pea_green) }
    private val pinkishRedColor by lazy { getColor(context, R.color.pinkish_red) }
    /**
     * Each read builds a new drawable. The first path gets the background fill with an
     * icon-coloured stroke, and the second path is filled with the icon colour, so the icon
     * matches the current theme.
     */
    private val closeIcon: Drawable
        get() {
            val iconColor = getColorFromAttr(context, R.attr.colorEmptyIconMain)
            val bgColor = getBackgroundColor(context)
            val icon = VectorIconDrawable(context, R.drawable.ic_close)
            icon.findPath("path_close_1")?.setFillColor(bgColor)
            icon.findPath("path_close_1")?.setStrokeColor(iconColor)
            icon.findPath("path_close_2")?.setFillColor(iconColor)
            return icon
        }
    /**
     * setupChoiceButtons keeps at most one of the two buttons selected, so null means the user has
     * not chosen a rating yet.
     */
    private val typeFeedBack: FeedBackType?
        get() = if (positiveButton.isSelected)
            FeedBackType.POSITIVE
        else if (negativeButton.isSelected)
            FeedBackType.NEGATIVE
        else
            null

    /**
     * Receives whether a photo is already attached, so the host can choose between picking a new
     * photo and handling the existing one.
     */
    private var imageBackClickListener: ((selected: Boolean) -> Unit)? = null
    /**
     * The arguments are the feedback text, the rating, the attached photo and the selected order
     * id. Any of the last three can be null.
     */
    private var sendListener: ((String, FeedBackType?, File?, Long?) -> Unit)? = null
    private var imageFile: File? = null
    private var selectedFeedback: OrderFeedback? = null
    /**
     * Used only as the root of the expand and collapse transition; while it is null,
     * showFeedbackForm does nothing.
     */
    private var recyclerView: RecyclerView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        setupChoiceButtons()
        selectOrder.background = BackgroundDrawableFactory.createOutlineBackground(context, getColorFromAttr(context, R.attr.colorEmptyIconMainAlpha))
        feedbackText.background = BackgroundDrawableFactory.createBorderedBackground(context)

        feedbackText.setMaxLength(595)

        imageView.setDrawable(addPhotoDrawable)
        // Passes true once setImageFile has stored a non-null file.
        imageView.setOnClickListener { imageBackClickListener?.invoke(imageFile != null) }
        writeFeedbackContainer.setOnClickListener {
            AppEvents.onWriteFeedbackOpened()
            showFeedbackForm(true)
        }
        sendButton.setOnClickListener {
            it.hideKeyboard()
            // The order id is null when no order has been bound, for example after reset or when
            // the response held no orders.
            sendListener?.invoke(feedbackText.text.toString(), typeFeedBack, imageFile, selectedFeedback?.id)
        }
        closeSend.setImageDrawable(closeIcon)
        closeSend.setOnClickListener {
            it.hideKeyboard()
            showFeedbackForm(false)
        }
        updateBonusLabel()
    }

    override fun onDetachedFromWindow() {
        hideKeyboard()
        // Cancels the delayed reopen scheduled in setCallbacks, so it cannot run on a detached
        // view. If it is cancelled, the saved order stays in UiSaver for the next binding.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    override fun showProgress() {
        selectOrderProgress.setVisible(true)
    }

    override fun hideProgress() {
        selectOrderProgress.hide()
    }

    /**
     * Declared after the methods that use it, but property initialisers run in the constructor,
     * before onFinishInflate or any callback can reach it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setCallbacks(
        imageBackClickListener: ((selected: Boolean) -> Unit)?,
        sendListener: ((String, FeedBackType?, File?, orderId: Long?) -> Unit)?,
        recyclerView: RecyclerView?
    ) {
        this.imageBackClickListener = imageBackClickListener
        this.sendListener = sendListener
        this.recyclerView = recyclerView

        // A pending order feedback is selected and the form opened shortly after binding
        val savedFeedback = UiSaver.savedOrderFeedback()
        if (savedFeedback != null) {
            // Drops any reopen that is still pending, so repeated bindings leave only one
            // scheduled.
            mainHandler.removeCallbacksAndMessages(null)
            // The saved order is cleared only inside the runnable, so it is applied once, 250 ms
            // after binding.
            mainHandler.postDelayed({
                bindOrderFeedback(savedFeedback)
                showFeedbackForm(true)
                UiSaver.saveOrderFeedback(null)
            }, 250)
        }
    }

    fun setImageFile(image: File?) {
        imageFile = image
        // A null file restores the add-photo placeholder.
        if (image == null) {
            imageView.setDrawable(addPhotoDrawable)
        } else {
            imageView.loadImage(image.absolutePath, scaleType = ImageView.ScaleType.CENTER_CROP)
        }
    }

    fun bindOrderFeedbacks(result: OrderFeedBackResponse?) {
        // A null response is treated the same as an empty list.
        val orderFeedbacks = result?.orderFeedBacks ?: emptyList()
        if (orderFeedbacks.isEmpty()) {
            selectOrder.text = ResourceStrings.getString(R.string.feedback_empty_order)
            // Tapping shows a dialog; confirming it posts OpenMenuCommand on the default EventBus.
            selectOrder.setOnClickListener { DialogUtils.showDialog(context, R.string.general_go_to_menu) { EventBus.getDefault().post(OpenMenuCommand()) } }
            selectOrder.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            selectOrderIcon.hide()
        } else if (orderFeedbacks.size == 1) {
            bindOrderFeedback(orderFeedbacks.getOrNull(0))
            selectOrder.setOnClickListener(null)
            selectOrder.gravity = Gravity.CENTER
            selectOrderIcon.hide()
        } else {
            // The first order is preselected. Each entry is labelled as order "#number (date)",
            // and a missing date falls back to the current moment.
            bindOrderFeedback(orderFeedbacks.getOrNull(0))
            selectOrder.setOnClickListener {
                ParameterSelector.show(this, orderFeedbacks, selectedFeedback,
                    mapper = { orderFeedback ->
                        val orderDate = dateFormat.format(orderFeedback.date ?: Date())
                        ResourceStrings.getString(R.string.bonus_order) + " #" + orderFeedback.number + " (" + orderDate + ")"
                    },
                    selectListener = { orderFeedback -> bindOrderFeedback(orderFeedback) })
            }
            selectOrder.gravity = Gravity.CENTER
            selectOrderIcon.setVisible(true)
        }
    }

    private fun setupChoiceButtons() {
        positiveButton.background = BackgroundDrawableFactory.createRoundedBackground(context, peaGreenColor, dpToPx(context, 2))
        // In the colour list, a selected button has white text and any other state uses the button
        // colour. The empty state array matches everything, so it must come last.
        positiveButton.setTextColor(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()), intArrayOf(Color.WHITE, peaGreenColor)))
        positiveButton.setOnClickListener { view ->
            view.isSelected = true
            negativeButton.isSelected = false
        }
        negativeButton.background = BackgroundDrawableFactory.createRoundedBackground(context, pinkishRedColor, dpToPx(context, 2))
        negativeButton.setTextColor(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()), intArrayOf(Color.WHITE, pinkishRedColor)))
        negativeButton.setOnClickListener { view ->
            view.isSelected = true
            positiveButton.isSelected = false
        }
    }

    private fun updateBonusLabel() {
        val bonusEnabled = SettingsPref.isBonusesEnable()
        val bonusSettings = SettingsPref.getBonusesSettings()
        // Missing settings give -1.0, which hides the label. For example, an accrual of 50.0 with
        // bonuses enabled shows the label with 50.0 passed through formatAmount.
        val bonusAccrual = bonusSettings?.ruleSettings?.accrual?.feedback ?: -1.0
        val bonusVisible = bonusEnabled && bonusAccrual > 0
        writeFeedbackBonus.setVisible(bonusVisible)
        if (bonusVisible) {
            writeFeedbackBonus.text = String.format(ResourceStrings.getString(R.string.bonus_send_feedback), bonusAccrual.formatAmount())
        }
    }

    private fun bindOrderFeedback(orderFeedback: OrderFeedback?) {
        // A null order is ignored, so the previous selection and the picker text stay as they
        // were.
        if (orderFeedback != null) {
            selectedFeedback = orderFeedback
            val orderDate = dateFormat.format(orderFeedback.date ?: Date())
            selectOrder.text = ResourceStrings.getString(R.string.bonus_order) + " #" + orderFeedback.number + " (" + orderDate + ")"
        }
    }

    private fun showFeedbackForm(show: Boolean) {
        // Without a recycler view, the method returns before changing visibility, so the form
        // cannot open or close.
        val recyclerView = recyclerView ?: return
        val sceneChange = ChangeBounds()
        sceneChange.duration = 225
        // The two branches cover true and false, so exactly one container is visible afterwards.
        if (show) {
            writeFeedbackContainer.hide()
            feedbackContainer.setVisible(true)
        } else if (!show) {
            feedbackContainer.hide()
            writeFeedbackContainer.setVisible(true)
        }
        // Animates bounds over 225 ms on the whole recycler, so neighbouring items move along with
        // this card.
        TransitionManager.beginDelayedTransition(recyclerView, sceneChange)
    }

    /**
     * Clears the photo, the text and the selected order, and collapses the form without animation.
     * The rating selection and the listeners are kept.
     */
    fun reset() {
        imageView.setDrawable(addPhotoDrawable)
        feedbackText.setText("")
        imageFile = null
        feedbackContainer.hide()
        writeFeedbackContainer.setVisible(true)
        selectedFeedback = null
        selectOrder.text = ResourceStrings.getString(R.string.feedback_select_order)
    }

}
