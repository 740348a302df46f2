/*
 * Builds and drives the "about" screen: one call to showAboutInfo rebuilds the content group as a
 * phone row, a card of pickup addresses, a schedule card and an HTML text card, in that order.
 * Tapping an address row or a map marker leads to openRouteFrom, which the routeInProgress flag
 * limits to one open route request at a time. The swipe refresh and the progress overlay share the
 * loading state, so only one of them shows at a time. scheduleScrollToView only works once the
 * cards exist, and it scrolls after a delay so that layout has given the cards their positions.
 */
package com.norneno.presentation.feature.about.view

import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout

import androidx.core.widget.NestedScrollView
import androidx.lifecycle.LifecycleObserver
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.NorneNo.Spb1000Obedov.R
import com.crashlytics.CrashlyticsManager
import com.norneno.data.dto.about.About
import com.norneno.data.dto.delivery.TimePeriod
import com.norneno.data.dto.geolocation.GeoCoordinates
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.data.pref.LocationPref
import com.norneno.presentation.base.view.ProgressView
import com.norneno.presentation.feature.maps.GeoLocationView

import app.display.PhoneDialer
import display.PickupCoordinates

import p1.getMainColor as accentColor
import extensions.bindView
import androidx.core.view.children
import p1.getAttrColor as colorFromAttr
import p1.ResourceStrings.getString
import androidx.core.view.isVisible
import p1.showDialog
import p1.toCssColor

import contract.AboutView

class AboutViewImpl @JvmOverloads constructor(context: Context,
                                              attrs: AttributeSet? = null,
                                              defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), LifecycleObserver, AboutView {
    private val progressView by bindView<ProgressView>(R.id.progress_view)
    private val aboutGroup by bindView<ViewGroup>(R.id.about_group)
    private val swipeRefresh by bindView<SwipeRefreshLayout>(R.id.about_view_refresh)
    private val scrollView by bindView<NestedScrollView>(R.id.about_view)
    private val inflater = LayoutInflater.from(context)
    private val mapView by bindView<GeoLocationView>(R.id.aboutMap)
    private var pickupAddressList: List<PickupAddress>? = null
    private var scrollRunnable: Runnable? = null
    private var routeInProgress = false

    /**
     * The bound child views can only be found once inflation has finished, so setup happens here.
     * Hiding the map in delivery-only mode also removes its height from the scroll offset in
     * scrollToView.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        swipeRefresh.setColorSchemeColors(context.accentColor())
        mapView.setLocateButtonVisible(false)
        if (LocationPref.isOnlyDeliveryMode()) {
            mapView.setVisibility(View.GONE)
        }
    }

    override fun setRefreshListener(listener: () -> Unit) {
        swipeRefresh.setOnRefreshListener {
            listener()
        }
    }

    fun clearContent() {
        mapView.clear()
        aboutGroup.removeAllViews()
    }

    override fun showProgress() {
        // During a pull-to-refresh the swipe spinner is already showing, so the overlay stays
        // hidden.
        if (!swipeRefresh.isRefreshing)
            progressView.showProgress()
    }

    override fun hideProgress() {
        // Stops both indicators, whichever one showActivity started.
        if (swipeRefresh.isRefreshing) swipeRefresh.isRefreshing = false
        progressView.hideProgress()
    }

    override fun showAboutInfo(about: About, phone: String?, deliveryPeriods: List<TimePeriod>?, addresses: List<PickupAddress>?) {
        // Clearing first stops a refresh from adding a second copy of each card. Because views are
        // appended, the call order below is the order on screen.
        aboutGroup.removeAllViews()
        pickupAddressList = addresses
        addPhone(phone)
        addPickupAddresses(addresses)
        // The branch work time is used only when deliveryPeriods is null; an empty list stops it,
        // and then no schedule card is shown.
        addSchedule(deliveryPeriods ?: LocationPref.baseBranch()?.workTime?.daysGlued)
        addAboutInfo(about.information)
    }

    override fun showPickupAddresses(addresses: List<PickupAddress>) {
        // Markers without coordinates are routed to 0.0, 0.0 and not passed on as null.
        this.mapView.show(PickupCoordinates.toGeo(addresses), isVisiblePickups = true, zoom = SINGLE_ADDRESS_ZOOM)
        this.mapView.selectPickupAddressListener = { selectedAddress ->
            openRouteFrom(
                selectedAddress.name,
                selectedAddress.address,
                selectedAddress.coordinates?.latitude?.toDouble() ?: 0.0,
                selectedAddress.coordinates?.longitude?.toDouble() ?: 0.0,
                selectedAddress.phone
            )
        }
    }

    private fun addPickupAddresses(addresses: List<PickupAddress>?) {
        if (!addresses.isNullOrEmpty()) {
            val card = createCard(R.string.about_pickup_address)
            // Rows are inflated against the card's group for their layout params but are not
            // attached, so addToGroup is the only place they get added.
            addresses.forEach { entry ->
                val addressView = inflater.inflate(R.layout.about_pickup_address, card.groupView, false) as PickupAddressesView
                addressView.bindAddress(
                    entry.name,
                    entry.address,
                    entry.coordinates?.latitude,
                    entry.coordinates?.longitude,
                    entry.phone
                )

                // The map is moved only when both coordinates are present, at zoom 15, which is
                // closer than the overview zoom of 11. The title and the route request are used in
                // any case.
                addressView.addressListener = { name, address, latitude, longitude, phone ->
                    if (latitude != null && longitude != null) {
                        mapView.moveMapTo(GeoCoordinates(latitude, longitude), ZOOM_DETAILS_MARK)
                    }
                    mapView.setTitle(name)
                    openRouteFrom(name, address, latitude?.toDouble(), longitude?.toDouble(), phone)
                }
                card.addToGroup(addressView)
            }
            // Runs once after every row is added, so it acts on the final last row.
            card.refreshLastChild()
            aboutGroup.addView(card)
        }
    }

    override fun scheduleScrollToView() {
        // The schedule card is found by its title text; if there is none, for example because
        // there are no periods, nothing is scheduled.
        val correctTitle = getString(R.string.about_schedule)
        val viewToScroll = aboutGroup
                .children
                .toList()
                .firstOrNull { view -> view is AboutCardView && view.title == correctTitle } ?: return
        val postedRunnable = Runnable {
            scrollToView(viewToScroll)
        }
        // The 500 ms delay gives the newly added cards time to be laid out before their top is
        // read.
        postDelayed(postedRunnable, 500)
        scrollRunnable = postedRunnable
    }

    private fun scrollToView(scheduleView: View) {
        // The offset is the difference between the two views' top values. For example, a card top
        // of 400 with the scroll view top at 0 and a visible map 300 high scrolls to 700.
        var scrollTo = getOffsetFromParent(scheduleView, scrollView)
        if (mapView.isVisible) scrollTo += mapView.height
        scrollView.scrollTo(0, scrollTo)
        scrollRunnable = null
    }

    private fun getOffsetFromParent(targetView: View, parentView: View): Int {
        val targetRect = Rect()
        val parentRect = Rect()
        targetView.getGlobalVisibleRect(targetRect)
        parentView.getGlobalVisibleRect(parentRect)
        return targetView.top - parentView.top
    }

    /**
     * ActivityNotFoundException is logged and shown as a message, and the next tap may try again.
     */
    private fun openRouteFrom(name: String?, address: String?, latitude: Double?, longitude: Double?, phone: String?) { try {
        // While one request is pending, further taps are ignored; the completion callback clears
        // the flag.
        if (!routeInProgress) {
            routeInProgress = true
            PhoneDialer.openRoute(context, name, address, latitude, longitude, phone) {
                routeInProgress = false
            }
        }
    } catch (e: ActivityNotFoundException) {
        routeInProgress = false
        CrashlyticsManager.logThrowable(e)
        context.showDialog(R.string.about_route_error) { }
    } }

    private fun addPhone(phone: String?) {
        if (!phone.isNullOrEmpty()) {
            // Only a non-empty number gets a row, so an empty phone adds nothing.
            val phoneView = inflater.inflate(R.layout.about_phone, aboutGroup, false) as PhoneView
            phoneView.setPhone(phone)
            aboutGroup.addView(phoneView)
        }
    }

    private fun addSchedule(days: List<TimePeriod>?) {
        if (!days.isNullOrEmpty()) {
            val scheduleCard = createCard(R.string.about_schedule)
            // The index is passed along with each period, so showDay receives its position in the
            // list.
            days?.forEachIndexed { i, entry ->
                val view = inflater.inflate(R.layout.about_schedule, aboutGroup, false) as ScheduleView
                view.showDay(i, entry)
                scheduleCard.addToGroup(view)
            }
            scheduleCard.refreshLastChild()
            aboutGroup.addView(scheduleCard)
        }
    }

    private fun addAboutInfo(text: String?) {
        if (!text.isNullOrEmpty()) {
            val aboutCard = createCard(R.string.title_about_company)
            val aboutTextView = inflater.inflate(R.layout.about_text, aboutGroup, false) as WebView
            // A fixed zoom of 100 keeps the HTML text at its own size, whatever the system font
            // scale is.
            aboutTextView.settings.textZoom = 100
            // Theme colors are appended to the end of the first CSS block
            val cssTextToStyle = text?.split(DIVIDER_CSS_STYLE, limit = 2)
            if (!cssTextToStyle.isNullOrEmpty()) {
                val textColorStr = context.colorFromAttr(R.attr.colorMainText).toCssColor()
                val bgColorStr = context.colorFromAttr(R.attr.colorBackground).toCssColor()
                var defaultStyleText = "${cssTextToStyle?.getOrNull(0)} color: $textColorStr; background-color: $bgColorStr;$DIVIDER_CSS_STYLE"
                // A text with no "}" has no style block to colour, and shows as it is.
                defaultStyleText = cssTextToStyle?.getOrNull(1)?.let { defaultStyleText + it } ?: text
                // The viewport meta is put in front of the styled text so the page renders at the
                // device density.
                aboutTextView.loadDataWithBaseURL(null, "<head>$META_DENSITY_DPI</head>$defaultStyleText", "text/html", "utf-8", null)
                aboutCard.addToGroup(aboutTextView)
                aboutGroup.addView(aboutCard)
            }
        }
    }

    private fun createCard(titleRes: Int): AboutCardView =
            (inflater.inflate(R.layout.about_card_group, aboutGroup, false) as AboutCardView).apply {
                setTitle(getString(titleRes))
            }

    companion object {
        /**
         * Marks the end of the first CSS block, where the theme colours are inserted.
         */
        private const val DIVIDER_CSS_STYLE = "}"
        private const val META_DENSITY_DPI = "<meta name='viewport' content='target-densityDpi=device-dpi'/>"
        private const val ZOOM_DETAILS_MARK = 15.0f
        private const val SINGLE_ADDRESS_ZOOM = 11f
    }


}
