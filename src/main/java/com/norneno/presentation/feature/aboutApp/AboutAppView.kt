/*
 * Shows the about-app screen as an MVP view. showDocuments clears the container and rebuilds three
 * titled sections in a fixed order: requisites, documents and app info, each inflated from the
 * same title-list layout. Rows come from addListItem or addRequisiteItem, which fill a
 * TextInputView and set a divider flag chosen by the caller. The flag is off for the final entry
 * of each list. Document rows open their link, and the support row composes an email whose body is
 * read from device, location and user preferences at tap time. Loading shows a separate progress
 * view unless the swipe-to-refresh spinner is already active, and hideProgress clears both.
 */
package com.norneno.presentation.feature.aboutApp

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.DocumentsResponse
import com.norneno.domain.utility.DomainUtils
import com.norneno.domain.utility.TranslateUtils
import com.norneno.presentation.base.view.IconImageView
import com.norneno.presentation.base.view.base.BaseTextView
import com.norneno.presentation.base.view.inputView.TextInputView
import input.InputViewType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import mvp.AboutAppMvpView
import extensions.bindView as bind
import extensions.hide
import p1.openUrl as openLink
import p1.getMainColor
import p1.sendEmail
import extensions.setVisible
import p1.ResourceStrings.getStringByName as stringByKey
import p1.ResourceStrings.getString as stringOf

class AboutAppView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), AboutAppMvpView {

    private val swipeRefresh: SwipeRefreshLayout
            by bind(R.id.about_app_refresh)

    private val progressView: View
            by bind(R.id.progress_view)

    private val containerView: ViewGroup
            by bind(R.id.about_app_container)

    /**
     * The listener fires on pull-to-refresh. This view clears isRefreshing only in hideProgress,
     * so the spinner keeps running until that is called.
     */
    override fun setRefreshListener(listener: () -> Unit) {
        swipeRefresh.setOnRefreshListener {
            listener()
        }
    }

    /**
     * The container is emptied first so that repeated calls replace the sections instead of
     * appending duplicates.
     */
    override fun showDocuments(info: DocumentsResponse) {
        containerView.removeAllViews()
        addRequisitesSection(info)
        addDocumentsSection(info)
        addAppSection(info)
    }

    private fun addRequisitesSection(info: DocumentsResponse) {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_title_list, containerView, false)

        val textView: BaseTextView = view.findViewById(R.id.title_list_text)
        textView.text = stringOf(R.string.about_requisites)

        val itemsView: ViewGroup = view.findViewById(R.id.title_list_items)
        // itemCount also counts requisites that are later skipped for a null key, so only the
        // entry at the last index loses its divider. For example, with two entries index 0 gets a
        // divider and index 1 does not.
        val itemCount = info.data?.requisites?.size ?: 0
        info.data?.requisites?.forEachIndexed { index, requisite ->
            requisite.key?.let {
                val requisitesString = TranslateUtils.getRequisitesString(it)
                addRequisiteItem(R.drawable.ic_vacancy_title, requisitesString, itemsView, index != itemCount - 1, requisite.value)
            }
        }

        containerView.addView(view)
    }

    private fun addDocumentsSection(info: DocumentsResponse) {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_title_list, containerView, false)

        val textView: BaseTextView = view.findViewById(R.id.title_list_text)
        textView.text = stringOf(R.string.title_documents)

        val itemsView: ViewGroup = view.findViewById(R.id.title_list_items)
        val itemCount = info.data?.documents?.size ?: 0
        // A document missing either an id or a link gets no row, though it still counts toward
        // itemCount.
        info.data?.documents?.forEachIndexed { index, document ->
            document.id?.let { id ->
                document.link?.let { link ->
                    addDocumentItem(id, link, itemsView, index != itemCount - 1)
                }
            }
        }

        containerView.addView(view)
    }

    private fun addAppSection(info: DocumentsResponse) {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_title_list, containerView, false)

        val textView: BaseTextView = view.findViewById(R.id.title_list_text)
        textView.text = stringOf(R.string.title_app)

        val itemsView: ViewGroup = view.findViewById(R.id.title_list_items)
        // Without a support email the contact row is omitted, and the section holds only the
        // version row.
        val email = info.data?.supportEmail ?: ""
        if (email.isNotEmpty()) {
            // isStarted lives in this click closure, so every rebuild of the section starts with a
            // fresh guard.
            var isStarted = false
            addListItem(R.drawable.ic_email,
                    stringOf(R.string.support_write_email), itemsView, true) {
                if (!isStarted) {
                    isStarted = true
                    // messageTextForSupport is a getter, so the body is recomputed on every
                    // accepted tap with the current timestamp and preference values.
                    context.sendEmail(email, stringOf(R.string.support_write_email_theme) + " " + stringOf(R.string.app_name), messageTextForSupport)
                    // Ignores repeated taps for half a second
                    Handler(Looper.getMainLooper()).postDelayed({ isStarted = false }, 500L)
                }
            }
        }
        // The version row passes no listener, so it is shown with clicks disabled. As the last row
        // it also draws no divider.
        addListItem(R.drawable.ic_app_filled, "v8.0.8", itemsView, false)

        containerView.addView(view)
    }

    /**
     * Shared row builder. With a listener the input is click-enabled and forwards taps; otherwise
     * clicks are disabled. The row is inflated unattached and added to viewGroup only at the end,
     * and the value is set only when it is non-empty.
     */
    private fun addListItem(iconRes: Int, title: String, viewGroup: ViewGroup, drawDivider: Boolean, value: String? = null, clickListener: ((View) -> Unit)? = null) {
        val layoutItem = LayoutInflater.from(context).inflate(R.layout.custom_title_list_item, viewGroup, false)
        val icon: IconImageView = layoutItem.findViewById(R.id.title_list_item_icon)
        icon.setImageResource(iconRes)

        val text: TextInputView = layoutItem.findViewById(R.id.title_list_item_text)
        text.applyInputType(InputViewType.CLICK_NEW)
        clickListener?.let {
            text.setClickEnabled(true)
            text.setClickListener(clickListener)
        } ?: run {
            text.setClickEnabled(false)
        }
        text.setTitleHint(title)
        if (!value.isNullOrEmpty()) {
            text.setValue(value)
        }
        text.reset(animate = false)

        val divider = layoutItem.findViewById<View>(R.id.title_list_item_divider)
        divider.setVisible(drawDivider)

        viewGroup.addView(layoutItem)
    }

    /**
     * Uses the same row layout as addListItem, but with InputViewType.TEXT and no click handling,
     * so requisite values are display-only.
     */
    private fun addRequisiteItem(iconRes: Int, title: String, viewGroup: ViewGroup, drawDivider: Boolean, value: String?) {
        val layoutItem = LayoutInflater.from(context).inflate(R.layout.custom_title_list_item, viewGroup, false)
        val icon: IconImageView = layoutItem.findViewById(R.id.title_list_item_icon)
        icon.setImageResource(iconRes)

        val text: TextInputView = layoutItem.findViewById(R.id.title_list_item_text)
        text.applyInputType(InputViewType.TEXT)
        text.setTitleHint(title)
        if (!value.isNullOrEmpty()) {
            text.setValue(value)
        }
        text.reset(animate = false)

        val divider = layoutItem.findViewById<View>(R.id.title_list_item_divider)
        divider.setVisible(drawDivider)

        viewGroup.addView(layoutItem)
    }

    private fun addDocumentItem(documentId: String, link: String, viewGroup: ViewGroup, drawDivider: Boolean) {
        // The lookup key comes from the lowercased id, so id "Offer" becomes "document_offer". If
        // the lookup gives null or empty text, the raw id is used as the title.
        val key = "document_" + documentId.lowercase(Locale.ENGLISH)
        val localizedTitle = stringByKey(key).orEmpty()
        val title = localizedTitle.ifEmpty { documentId }
        addListItem(R.drawable.ic_vacancy_duties, title, viewGroup, drawDivider) {
            context.openLink(link, true)
        }
    }

    /**
     * Each field goes on its own line. Session, push token and account ID lines appear only when
     * those values are present, and the timestamp comes last with no trailing newline.
     */
    private val messageTextForSupport: String
        get() = StringBuilder().apply {
            append(stringOf(R.string.device_info))
            append("\n")
            append("Version: 8.0.8")
            append("\n")
            append("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            append("\n")
            append("Android: ${Build.VERSION.SDK_INT}")
            append("\n")
            append("App ID: com.example.orderapp")
            append("\n")
            append("Device UUID: ${DomainUtils.getUUIDDevice()}")
            append("\n")
            append("Branch ID: ${LocationPref.getBranchId()}")
            append("\n")
            append("Chain ID: ${LocationPref.getChainId()}")
            append("\n")
            UserPref.sessionId?.let {
                append("Session ID: ${it}")
                append("\n")
            }
            SettingsPref.getPushToken()?.let {
                append("Token: $it")
                append("\n")
            }
            UserPref.client?.let { client ->
                client.userId?.let {
                    append("Account ID: $it")
                    append("\n")
                }
            }
            // The timestamp is formatted in the GMT zone, so it does not vary with the device's
            // time zone setting.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).also {
                it.timeZone = TimeZone.getTimeZone("gmt")
            }.run {
                append("DateTime: ${format(Date())}")
            }
        }.toString()

    /**
     * The full progress view is skipped while a pull-to-refresh is running, so two indicators
     * never show at once.
     */
    override fun showProgress() {
        if (!swipeRefresh.isRefreshing)
            progressView.setVisible(true)
    }

    /**
     * Both indicators are stopped, since either one may be active depending on how loading
     * started.
     */
    override fun hideProgress() {
        if (swipeRefresh.isRefreshing) {
            swipeRefresh.isRefreshing = false
        }
        progressView.hide()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Tints the refresh spinner with the app's main color once the view's children have been
        // inflated.
        swipeRefresh.setColorSchemeColors(context.getMainColor())
    }


}
