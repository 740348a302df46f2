/*
 * Keeps the review list behind a fixed form row: adapter position 0 is the write-a-review form and
 * review i sits at position i + 1, so every notify and lookup shifts by one. Pages are appended by
 * addFeedBacks. Binding the last review, while more may come and nothing is loading, sets
 * isLoading and hands that review to the load-more listener. The form's photo and orders are kept
 * here so they survive rebinding.
 */
package k3

import android.content.Context
import android.util.Base64
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.feedback.FeedBack
import com.norneno.data.dto.feedback.FeedBackType
import com.norneno.data.pref.FeedbackBanPref
import com.norneno.data.ws.response.OrderFeedBackResponse
import com.norneno.presentation.feature.feedback.view.FeedBackItemView
import com.norneno.presentation.feature.feedback.view.SendFeedbackItemView
import java.io.File
import m3.FeedBackFilter
import utils.DialogUtils
import v1.addButton
import v1.addCancelButton

/**
 * The reviews list: the "write a review" card, then the reviews. Binding the last review asks for the
 * page after it (the load-more listener gets it) until a page comes back empty. A review's options
 * hide it on this device (FeedbackBanPref); the card's photo button asks for the photo's source.
 */
class FeedBackAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<FeedBack>()
    private var currentFilter: FeedBackFilter? = null
    /**
     * Turns false after an empty page and back to true on clear; while it is false, no further
     * page is asked for.
     */
    private var hasMore = true
    /** Null until the orders to review are known. */
    private var orderFeedBack: OrderFeedBackResponse? = null
    private var imageFile: File? = null
    /**
     * The form row's view, taken when it is created, so photo and order updates reach it without a
     * rebind.
     */
    private var sendView: SendFeedbackItemView? = null
    private var recyclerView: RecyclerView? = null
    private var loadMoreListener: ((FeedBack?) -> Unit)? = null
    private var sendFeedBackListener: ((orderId: String?, comment: String?, rate: String?, imageScore: String?) -> Unit)? = null
    private var imageSendClickListener: ((source: Int?) -> Unit)? = null

    val filter: FeedBackFilter? get() = currentFilter
    val feedBacks: List<FeedBack> get() = items

    /** The pages shown. */
    var currentPage = 0
        private set
    /**
     * Set when a page is asked for; addFeedBacks clears it, and the caller must clear it when the
     * request fails.
     */
    var isLoading = false

    fun setFilter(filter: FeedBackFilter) {
        currentFilter = filter
    }

    fun setLoadMoreListener(listener: (FeedBack?) -> Unit) {
        loadMoreListener = listener
    }

    fun setSendFeedBackListener(listener: (orderId: String?, comment: String?, rate: String?, imageScore: String?) -> Unit) {
        sendFeedBackListener = listener
    }

    /** [listener] gets SOURCE_CAMERA, SOURCE_GALLERY, or null to take the photo off. */
    fun setImageSendClickListener(listener: (source: Int?) -> Unit) {
        imageSendClickListener = listener
    }

    fun setFeedBacks(feedBacks: List<FeedBack>?) {
        clear()
        addFeedBacks(feedBacks)
    }

    fun addFeedBacks(feedBacks: List<FeedBack>?) {
        val page = feedBacks.orEmpty()
        items += page
        currentPage++
        hasMore = page.isNotEmpty()
        isLoading = false
        // New reviews start after the form; e.g. 10 shown plus a page of 5 inserts positions 11 to
        // 15.
        notifyItemRangeInserted(items.size - page.size + 1, page.size)
    }

    /** The reviews go, and the form is emptied. */
    fun clearItems() {
        clear()
        imageFile = null
        sendView?.reset()
    }

    fun setOrderFeedBack(result: OrderFeedBackResponse?) {
        // A null result becomes an empty response, so the form leaves its progress state.
        orderFeedBack = result ?: OrderFeedBackResponse()
        sendView?.let(::bindOrders)
    }

    fun setImageFile(file: File?) {
        imageFile = file
        sendView?.setImageFile(file)
    }

    private fun clear() {
        val removed = items.size
        items.clear()
        currentPage = 0
        hasMore = true
        // Removes positions 1 to the old count, leaving the form in place.
        notifyItemRangeRemoved(1, removed)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    /**
     * One extra row for the form.
     */
    override fun getItemCount() = items.size + 1

    override fun getItemViewType(position: Int) =
        if (position == 0) R.layout.list_item_send_feedback else R.layout.list_item_feedback

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        if (view is SendFeedbackItemView) sendView = view
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val view = holder.itemView) {
            is SendFeedbackItemView -> {
                // Each bind gives the form the photo picker, the sender and the list.
                view.setCallbacks({ chooseImage(view.context, it) }, ::send, recyclerView)
                view.setImageFile(imageFile)
                bindOrders(view)
            }
            is FeedBackItemView -> {
                val feedBack = items[position - 1]
                view.bind(feedBack, currentFilter) { id, _ -> askToHide(view.context, id) }
                // Position items.size is the last review.
                if (position == items.size && hasMore && !isLoading) {
                    isLoading = true
                    loadMoreListener?.invoke(feedBack)
                }
            }
        }
    }

    private fun bindOrders(view: SendFeedbackItemView) {
        // Until orders are set, the form shows progress.
        val orders = orderFeedBack ?: return view.showProgress()
        view.hideProgress()
        view.bindOrderFeedbacks(orders)
    }

    /**
     * The photo file is read whole and sent as one-line Base64; the order id and the type's name
     * go as text.
     */
    private fun send(comment: String, type: FeedBackType?, image: File?, orderId: Long?) = sendFeedBackListener?.invoke(
        orderId?.toString(), comment, type?.name, image?.let { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
    )

    private fun chooseImage(context: Context, selected: Boolean) = DialogUtils.showResDialog(context, R.string.feedback_photo) {
        addButton(R.string.feedback_camera) { imageSendClickListener?.invoke(SOURCE_CAMERA) }
        addButton(R.string.feedback_gallery) { imageSendClickListener?.invoke(SOURCE_GALLERY) }
        // A remove option appears only when a photo is chosen; otherwise the dialog offers cancel.
        if (selected) addButton(R.string.feedback_delete_image) { imageSendClickListener?.invoke(null) } else addCancelButton()
    }

    private fun askToHide(context: Context, id: String) = DialogUtils.showDialog(context, R.string.feedback_hide) {
        // The ban is kept even when the review is no longer in the list.
        FeedbackBanPref.ban(id)
        val index = items.indexOfFirst { it.id == id }
        if (index >= 0) {
            items.removeAt(index)
            // Plus one for the form row.
            notifyItemRemoved(index + 1)
        }
    }

    companion object {
        const val SOURCE_CAMERA = 0
        const val SOURCE_GALLERY = 1
    }
}
