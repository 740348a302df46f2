/*
 * Shows a two-button switch between courier delivery and pickup, plus a title row naming the
 * current choice. Styling is driven by saved location preferences, and every tap is reported
 * through openListener rather than opening anything itself. After inflation, initialize() must
 * run: it reloads the geolocation setting, restyles the buttons and binds the click handlers,
 * while a later refresh() only restyles. The pickupShown flag is shared by the styling and the
 * handlers, so a mode button reacts only when its mode is not the marked one. The title row
 * instead follows the saved base branch.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.locations.District
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.google.android.material.color.MaterialColors
import app.display.ThemeColors
import p1.ResourceStrings
import extensions.bindView as lazyView
import extensions.setVisible
import p1.getMainColor as themeColor

class PickupDeliverySwitcherView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * DISTRICTS and ADDRESSES both mean delivery; which one is sent depends on geolocationMode at
     * tap time.
     */
    enum class SwitcherTarget {
        DISTRICTS, ADDRESSES, PICKUPS
    }

    /**
     * Receives the target and an onlyRedirect flag, which is true only from the title row and
     * false from the mode buttons; while it is null, taps have no effect.
     */
    var openListener: ((SwitcherTarget, Boolean) -> Unit)? = null

    private val courierButton: TextView by lazyView(R.id.pd_button_courier)
    private val pickupButton: TextView by lazyView(R.id.pd_button_pickup)
    private val optionsTitle: TextView by lazyView(R.id.pd_options_title)
    private val optionsShape: LinearLayout by lazyView(R.id.pd_options_shape)
    private val pdBackground: LinearLayout by lazyView(R.id.pd_background)

    // In geolocation mode delivery is chosen by address instead of by district
    private var geolocationMode: Boolean = SettingsPref.isGeolocationMode()

    // The mode the buttons mark: the saved one, or the one whose list the location screen shows
    private var pickupShown = false

    init {
        View.inflate(context, R.layout.custom_pd_switcher_layout, this)
    }

    /**
     * mutate() gives each button its own drawable state, so tinting one background does not change
     * other views that share the same drawable resource.
     */
    private fun updateButtonStyles(oldTextView: TextView, newTextView: TextView) {
        newTextView.background.mutate().setTint(context.themeColor())
        newTextView.setTextColor(MaterialColors.getColor(context, R.attr.colorButtonText, Color.BLACK))

        oldTextView.background.mutate().setTint(Color.TRANSPARENT)
        oldTextView.setTextColor(MaterialColors.getColor(context, R.attr.colorMainText, Color.BLACK))
    }

    /**
     * The saved pickup flag picks the marked mode and title; restrictions are applied afterwards.
     */
    private fun refreshSelection() {
        if (LocationPref.isPickup()) {
            showPickupMode()
        } else {
            showDeliveryMode()
        }
        // These checks run after the mode styling, so they override it. The unavailable button is
        // hidden, and the remaining one gets its own filled background; both show again once
        // neither restriction holds.
        pickupButton.setVisible(true)
        courierButton.setVisible(true)
        // If both restrictions hold at once, both buttons end up hidden.
        if (LocationPref.isOnlyDeliveryMode()) {
            pickupButton.setVisible(false)
            // A fresh filled drawable replaces the shared one, so the lone button always looks
            // selected whatever the mode styling set.
            courierButton.background = createButtonBackground()
        }
        if (LocationPref.isOnlyPickupMode()) {
            courierButton.setVisible(false)
            pickupButton.background = createButtonBackground()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The tint goes on here, where the inflated children already exist, and follows the
        // theme's background color.
        pdBackground.background.mutate().setTint(ThemeColors.backgroundColor(context))
    }

    fun refresh() {
        // Re-read on every refresh because both the delivery title and the DISTRICTS/ADDRESSES
        // choice depend on it.
        geolocationMode = SettingsPref.isGeolocationMode()
        refreshSelection()
    }

    fun initialize() {
        refresh()
        // Calling initialize again only replaces the same three listeners.
        bindClickListeners()
    }

    private fun bindClickListeners() {
        courierButton.setOnClickListener { onCourierClick(this) }
        pickupButton.setOnClickListener { onPickupClick(this) }
        optionsShape.setOnClickListener { onOptionsClick(this) }
    }

    /**
     * Each call inflates a new drawable filled with the theme color, so the two restricted buttons
     * never share state.
     */
    private fun createButtonBackground(): GradientDrawable {
        return (ContextCompat.getDrawable(context, R.drawable.pd_button) as GradientDrawable).apply {
            setColor(context.themeColor())
        }
    }

    private fun openDeliverySelection(onlyRedirect: Boolean) {
        if (geolocationMode) {
            openListener?.invoke(SwitcherTarget.ADDRESSES, onlyRedirect)
        } else {
            openListener?.invoke(SwitcherTarget.DISTRICTS, onlyRedirect)
        }
    }

    private fun openPickupSelection(onlyRedirect: Boolean) {
        openListener?.invoke(SwitcherTarget.PICKUPS, onlyRedirect)
    }

    /** Marks the mode whose list is shown: pickup when [pickup], else delivery. */
    fun showMode(pickup: Boolean) = if (pickup) showPickupMode() else showDeliveryMode()

    private fun showDeliveryMode() {
        pickupShown = false
        updateButtonStyles(pickupButton, courierButton)
        updateDeliveryTitle()
    }

    private fun showPickupMode() {
        pickupShown = true
        updateButtonStyles(courierButton, pickupButton)
        updatePickupTitle()
    }

    /**
     * The bold span covers the label plus its colon: for a label of length 8 it spans 0..9. A null
     * value renders as just "label: ".
     */
    private fun setTitleWithLabel(label: String, value: String?) {
        val text = "$label: ${value ?: ""}"
        val spannable = SpannableStringBuilder(text)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, label.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        optionsTitle.text = spannable
    }

    /**
     * For example, name "Home" and address "Main St 1" give "Home (Main St 1)", and a name alone
     * gives "Home " with a trailing space. The prompt shows only when both parts are empty.
     */
    private fun updateDeliveryTitle() {
        if (geolocationMode) {
            val address = UserPref.user.address
            var title = ""
            if (address.name != null) {
                title += "${address.name} "
            }
            if (address.addressString.isNotEmpty()) {
                title += "(${address.addressString})"
            }
            if (title.isEmpty()) {
                optionsTitle.text = ResourceStrings.getString(R.string.title_choose_delivery_alt)
            } else {
                setTitleWithLabel(ResourceStrings.getString(R.string.address_title_short), title)
            }
        } else {
            val district = LocationPref.district
            // A missing district and a district with an empty name both fall back to the
            // choose-district prompt.
            var title = district?.name ?: ""
            if (title.isEmpty()) {
                optionsTitle.text = ResourceStrings.getString(R.string.title_choose_district_alt)
            } else {
                setTitleWithLabel(ResourceStrings.getString(R.string.location_district), title)
            }
        }
    }

    private fun updatePickupTitle() {
        val pickupAddress = LocationPref.pickup
        var title = ""
        if (pickupAddress != null) {
            // The ", " separator makes the title non-empty whenever a pickup point is saved, so
            // the prompt appears only when none is saved.
            title += "${pickupAddress.name}, " + pickupAddress.address
        }
        if (title.isEmpty()) {
            optionsTitle.text = ResourceStrings.getString(R.string.title_choose_pickup_alt)
        } else {
            setTitleWithLabel(ResourceStrings.getString(R.string.pickup_point_title), title)
        }
    }

    /**
     * The handlers take the view explicitly and read its pickupShown at tap time, not at bind
     * time.
     */
    companion object {
        /**
         * Tapping the mode that is already marked does nothing; only switching to the other mode
         * opens its selection, with onlyRedirect set to false.
         */
        private fun onCourierClick(pickupSwitcher: PickupDeliverySwitcherView) {
            if (pickupSwitcher.pickupShown) {
                pickupSwitcher.openDeliverySelection(false)
            }
        }

        private fun onPickupClick(pickupSwitcher: PickupDeliverySwitcherView) {
            if (!pickupSwitcher.pickupShown) {
                pickupSwitcher.openPickupSelection(false)
            }
        }

        private fun onOptionsClick(pickupSwitcher: PickupDeliverySwitcherView) {
            // The saved branch type decides the list, not the marked button. Any other type, or
            // none, does nothing.
            val baseBranch = LocationPref.baseBranch()
            if (baseBranch is PickupAddress) {
                pickupSwitcher.openPickupSelection(true)
            } else if (baseBranch is District) {
                pickupSwitcher.openDeliverySelection(true)
            }
        }
    }
}
