/*
 * Connects the reviews screen's view (the layout root, a FeedBackView) with the server commands.
 * The view asks for first and later pages, and the results go back to it; a review is sent with
 * its order, comment, rate and photo. The photo comes from a camera preview or a gallery item, is
 * written to a JPEG in the cache directory and is handed to the view. After a successful send, the
 * list is cleared and reloaded without the cache, and the orders to review are fetched again.
 */
package l3

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.feedback.FeedBack
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.FeedBackResponse
import com.norneno.data.ws.response.OrderFeedBackResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.GetFeedBacksCommand
import com.norneno.domain.command.GetOrderFeedBacksCommand
import com.norneno.domain.command.SendFeedBackCommand
import com.norneno.presentation.feature.feedback.view.OpenMenuCommand
import com.norneno.presentation.feature.feedback.view.FeedBackView
import com.norneno.presentation.feature.main.activity.MainActivity
import java.io.File
import java.io.OutputStream
import k3.FeedBackAdapter
import m3.FeedBackFilter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The reviews screen (FeedBackViewImpl): the chain's reviews or the client's own, page by page, and
 * the form that reviews one of the client's orders, with a photo from the camera or the gallery. The
 * review of a feedback push (EXTRA_FEEDBACK_ID) is scrolled to once listed. Sending needs a session.
 */
class ReviewsFragment : Fragment(R.layout.fragment_reviews) {

    private val adapter = FeedBackAdapter()
    /**
     * The layout's root view; requireView throws when there is no view.
     */
    private val feedBackView get() = requireView() as FeedBackView
    private val mainActivity get() = requireActivity() as MainActivity

    /**
     * A cancelled capture gives null and nothing is stored; otherwise the preview bitmap is saved
     * as JPEG at quality 90.
     */
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { photo ->
        photo?.let { select { out -> it.compress(Bitmap.CompressFormat.JPEG, 90, out) } }
    }
    /**
     * The chosen content is copied byte for byte into the cache file.
     */
    private val gallery = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { select { out -> requireContext().contentResolver.openInputStream(it)?.use { input -> input.copyTo(out) } } }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val feedBackView = view as FeedBackView
        feedBackView.setFeedBackAdapter(adapter)
        // The cache is read only when the view asks for it and does not also ask to clear it.
        feedBackView.setFirstItemsRequester { filter, _, showProgress, loadCache, clearCache ->
            load(filter, null, showProgress, loadCache && !clearCache)
        }
        // Asks for the page after the review with this id.
        feedBackView.setMoreItemsRequester { filter, _, lastId -> load(filter, lastId as String?, false, false) }
        feedBackView.setSendFeedBackListener(::send)
        // Any source other than camera or gallery, such as null from the remove option, takes the
        // photo off the form.
        feedBackView.setImageSendClickListener { source ->
            when (source) {
                FeedBackAdapter.SOURCE_CAMERA -> camera.launch(null)
                FeedBackAdapter.SOURCE_GALLERY -> gallery.launch("image/*")
                else -> feedBackView.onImageSelected(null)
            }
        }
        feedBackView.loadFeedBacks(true)
        loadOrders()
    }

    override fun onStart() {
        super.onStart()
        // Registered only while the fragment is started, so OpenMenuCommand posts are received
        // only then.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroyView() {
        feedBackView.clear()
        super.onDestroyView()
    }

    /** The form's way out when no order is left to review. */
    @Subscribe
    fun onOpenMenu(command: OpenMenuCommand) {
        mainActivity.showMenuType(MenuTypeItem.MENU)
    }

    /** The first page ([lastId] null) or the page after the review [lastId]. */
    private fun load(filter: FeedBackFilter, lastId: String?, showProgress: Boolean, catchCache: Boolean) {
        if (showProgress) feedBackView.showProgress()
        val callback = ErrorLoadCallback<FeedBackResponse>()
        // Callbacks may arrive after the view is gone, so each one checks view first.
        callback.setOnSuccess { result ->
            if (view != null) {
                feedBackView.hideProgress()
                // A later page goes to showFeedBacks; a first page replaces the list and may
                // scroll to a pushed review.
                if (lastId != null) feedBackView.showFeedBacks(result) else {
                    feedBackView.onFeedBacksLoaded(result)
                    scrollToPushedFeedBack()
                }
            }
        }
        callback.setOnError {
            // Lets the last review's bind ask for the page again.
            adapter.isLoading = false
            if (view != null) feedBackView.hideProgress()
        }
        mainActivity.controller().execute(GetFeedBacksCommand(filter, lastId), callback, catchCache)
    }

    private fun loadOrders() {
        // Without a session the form gets no orders, which the adapter shows as an empty response.
        if (!UserPref.isUserRegistered()) return feedBackView.showOrderFeedBack(null)
        val callback = ErrorLoadCallback<OrderFeedBackResponse>()
        callback.setOnSuccess { if (view != null) feedBackView.showOrderFeedBack(it) }
        callback.setOnError { if (view != null) feedBackView.showOrderFeedBack(null) }
        mainActivity.controller().execute(GetOrderFeedBacksCommand(), callback)
    }

    private fun send(orderId: String?, comment: String?, rate: String?, image: String?) {
        // Without a session nothing is sent and the profile screen opens.
        if (!UserPref.isUserRegistered()) return mainActivity.showMenuType(MenuTypeItem.PROFILE)
        feedBackView.showProgress()
        val callback = ErrorLoadCallback<FeedBack>()
        callback.setOnSuccess {
            if (view != null) {
                feedBackView.clearAdapterItems()
                // Reloaded past the cache so the new review is listed.
                feedBackView.loadFeedBacks(true, loadCache = false)
                loadOrders()
            }
        }
        callback.setOnError { if (view != null) feedBackView.hideProgress() }
        mainActivity.controller().execute(SendFeedBackCommand(orderId, comment, rate, image), callback)
    }

    /** Writes the chosen photo into the cache and gives the file to the form. */
    private fun select(write: (OutputStream) -> Unit) {
        // The time in the name gives each photo its own file.
        val file = File(requireContext().cacheDir, "feedback_${System.currentTimeMillis()}.jpg")
        file.outputStream().use(write)
        feedBackView.onImageSelected(file)
    }

    private fun scrollToPushedFeedBack() {
        val intent = requireActivity().intent
        val id = intent.getStringExtra("EXTRA_FEEDBACK_ID") ?: return
        // Removed so that later reloads do not scroll again.
        intent.removeExtra("EXTRA_FEEDBACK_ID")
        val index = adapter.feedBacks.indexOfFirst { it.id == id }
        // Plus one for the form row above the reviews.
        if (index >= 0) feedBackView.scrollToPositionDelayed(index + 1)
    }
}
