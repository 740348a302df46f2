/*
 * Renders the basket footer: food subtotal, total, delivery price, discount, a switch for paying
 * with bonuses, the bonus accrual and registration prompt, lead time, a cart notice and the
 * promo-code field. `setData` must run before `update` or any bonus-switch toggle, because both
 * read the `lateinit` basket. `update` then recomputes every section from `SumManager`,
 * `DiscountManager`, the prefs and `BranchDataCache`. Typing in the promo field enables the apply
 * button and cancel control and reports to `PromoStateListener`. Toggling the bonus switch writes
 * the amount into the basket, then checks whether its offers changed.
 */
package com.norneno.presentation.feature.basket.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.NorneNo.Spb1000Obedov.R

import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.domain.Basket
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.managers.DiscountManager
import com.norneno.domain.managers.PickupDeliveryManager
import com.norneno.domain.managers.SpecialOfferManager
import com.norneno.domain.managers.SumManager
import com.norneno.presentation.base.view.NotificationVerticalDividerView
import com.norneno.presentation.base.view.base.BaseSwitchCompat
import com.norneno.presentation.base.view.costView.CostTextView

import app.display.BackgroundDrawableFactory

import extensions.bindView
import extensions.hide as gone
import extensions.hideKeyboard
import utils.isZero
import p1.setTextWatcher as onTextChanged
import p1.ResourceStrings.getString as resString
import utils.roundCost
import extensions.router
import p1.showDialog as showAlert
import extensions.setVisible as visible

import animation.CostAnimationHelper

import x1.AppScreens

class BasketFooterView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attributeSet, defStyleAttr) {

    /**
     * Set only by `setData`; reading it earlier throws `UninitializedPropertyAccessException`.
     */
    private lateinit var basket: Basket
    /**
     * Only checked for null, in `updatePromoContainer`, as a sign that `setData` has run.
     */
    private var specialOfferManager: SpecialOfferManager? = null
    private var promoCodeListener: CartItemViewHolder.CartItemListener? = null
    private var basketListener: PromoStateListener? = null

    private val discountGroup by bindView<View>(R.id.footer_basket_discount_group)
    private val deliveryGroup by bindView<View>(R.id.footer_basket_delivery_group)
    private val dostTextView by bindView<CostTextView>(R.id.footer_basket_dost)
    private val sumTextView by bindView<CostTextView>(R.id.footer_basket_sum)
    private val bonusView by bindView<View>(R.id.footer_basket_bonus)
    private val bonusTextView by bindView<CostTextView>(R.id.footer_basket_bonus_text)
    private val bonusCheckBox by bindView<BaseSwitchCompat>(R.id.footer_basket_bonus_switch)
    private val totalTextView by bindView<CostTextView>(R.id.footer_basket_total)
    private val discountTextView by bindView<CostTextView>(R.id.footer_basket_discount)
    private val newBonusCountView by bindView<CostTextView>(R.id.footer_basket_new_bonus_count)
    private val newBonusRegistration by bindView<TextView>(R.id.footer_basket_registration)
    private val newBonusRegistrationView by bindView<View>(R.id.footer_basket_registration_view)
    private val promoContainer by bindView<View>(R.id.footer_basket_promo_container)
    private val promoCodeView by bindView<EditText>(R.id.basket_promo_code_edit)
    private val promoCodeApply by bindView<PromoApplyView>(R.id.basket_promo_code_apply)
    private val cancelPromo by bindView<FrameLayout>(R.id.cancel_promo)
    private val leadTimeView by bindView<NotificationVerticalDividerView>(R.id.basket_lead_time)
    private val noticeView by bindView<NotificationVerticalDividerView>(R.id.basket_notice)

    /**
     * Forced to true in the layout editor so the bonus row previews without prefs. It is read once
     * per view instance, so a later settings change is not seen here.
     */
    private val bonusesEnabled = if (isInEditMode) true else SettingsPref.isBonusesEnable()
    private val returnBonusesWhenPayBonuses = SettingsPref.returnBonusesWhenPayBonuses()

    /**
     * Each step reads the current switch state itself, so calling `update` after toggling or after
     * `setData` refreshes the whole footer. Nothing is redrawn until this is called.
     */
    fun update() {
        updateSum()
        updateTotal()
        updateDelivery()
        updateDiscount()
        updateBonusPayment()
        updateBonusRegistration()
        updateLeadTime()
        updateNotice()
        updatePromoContainer()
    }

    /**
     * Only stores references; call `update` afterwards to show the data.
     */
    fun setData(basket: Basket, listener: CartItemViewHolder.CartItemListener, specialOfferManager: SpecialOfferManager, basketListener: PromoStateListener) {
        this.promoCodeListener = listener
        this.basket = basket
        this.specialOfferManager = specialOfferManager
        this.basketListener = basketListener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        promoContainer.background = BackgroundDrawableFactory.createBackground(context)
        // The initial state comes from any text already in the field. A disabled apply button is
        // dimmed to 0.4 alpha.
        val enabled = promoCodeView.text.isNotEmpty()
        promoCodeApply.let {
            it.isEnabled = enabled
            it.alpha = if (enabled) 1.0f else 0.4f
        }
        cancelPromo.visibility = if (enabled) View.VISIBLE else View.GONE
        basketListener?.onPromoStateChanged(enabled)

        // Applies the same enable, alpha and cancel-visibility rules on every edit, including the
        // edit made by `clearPromo`.
        promoCodeView.onTextChanged { editable ->
            promoCodeApply.let {
                it.isEnabled = editable.isNotEmpty()
                it.alpha = if (editable.isNotEmpty()) 1.0f else 0.4f
            }
            cancelPromo.visibility = if (editable.isNotEmpty()) View.VISIBLE else View.GONE
            basketListener?.onPromoStateChanged(editable.isNotEmpty())
        }
        // Hides the keyboard, hands the trimmed code and the apply view to the listener, then
        // clears the field. Clearing also reports the promo state as false.
        promoCodeApply.doneClicked = {
            promoCodeView.hideKeyboard()
            promoCodeListener?.onAction(promoCodeView.text.toString().trim(), promoCodeApply)
            clearPromo()
        }
        cancelPromo.setOnClickListener {
            clearPromo()
        }
        // The format inserts a line break into the string's placeholder.
        newBonusRegistration.text = String.format(resString(R.string.basket_register_for_bonuses), "\n")

        // Keeps a literal `"%s"` in the pattern for the amount and fills in the bonus currency
        // now.
        bonusTextView.setStringPattern(String.format(resString(R.string.basket_pay_bonuses), "%s", LocationPref.getBonusCurrency()))
        // The offers are captured before `setBonusesToPay(..., true)` so they can be compared with
        // the recalculated list.
        bonusCheckBox.setOnCheckedChangeListener { _, _ ->
            val offers = basket.getOffers()
            basket.setBonusesToPay(if (bonusCheckBox.isChecked) getBonusToPay() else 0.0, true)
            // After the basket recalculates, warn the user if the set of offers has changed
            handler.postDelayed({
                // A change means the counts differ or some new id is missing from the old list.
                // For example, old ids [1,2] and new [1,3] alert because 3 is new, while [1,2] and
                // [2,1] do not.
                var itemsListIsChanged = false
                val newOffers = basket.getOffers()
                if (offers.size != newOffers.size) {
                    itemsListIsChanged = true
                }
                for (newObject in newOffers) {
                    var exists = false
                    if (!offers.isEmpty()) {
                        for (oldObject in offers) {
                            if (oldObject.id == newObject.id) {
                                exists = true
                                break
                            }
                        }
                    }
                    if (!exists) {
                        itemsListIsChanged = true
                        break
                    }
                }
                if (itemsListIsChanged) {
                    // The dialog's dismiss callback is empty; the alert only informs.
                    context.showAlert(resString(R.string.offers_are_changed_check_basket)) {}
                }
            }, 100)
        }
        promoCodeView.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                v.hideKeyboard()
            }
        }
    }

    /**
     * Shows the food-only sum, animating from the current value.
     */
    private fun updateSum() {
        val sum = SumManager.getTotalPriceOnlyFood(basket)
        CostAnimationHelper.animateCost(sumTextView, sum.toFloat())
    }

    private fun updateTotal() {
        // Bonuses are deducted from the total only while the switch is on; otherwise 0.0 is
        // passed.
        val sum = SumManager.getTotalPrice(basket, if (bonusCheckBox.isChecked) getBonusToPay() else 0.0)
        CostAnimationHelper.animateCost(totalTextView, sum.toFloat())
    }

    private fun clearPromo() {
        // Reports false explicitly, even though the text watcher also fires for the cleared text.
        promoCodeView.setText("")
        basketListener?.onPromoStateChanged(false)
    }

    private fun getBonusesReturnFromOrder(): Double {
        // Accrual depends on how many bonuses are spent, so it is recomputed with the switch
        // state.
        return SumManager.getMaxBonusesAccrual(basket, if (bonusCheckBox.isChecked) getBonusToPay() else 0.0)
    }

    private fun getBonusToPay() = SumManager.getBonusesToPay(basket)

    private fun isPickup() = LocationPref.isPickup()

    private fun updateDiscount() {
        val discount = DiscountManager.getDiscount(basket)
        // The group is visible for any nonzero discount, but the text is animated only for
        // positive values, rounded with `roundCost`.
        discountGroup.visible(discount != 0.0)
        if (discount > 0.0) {
            CostAnimationHelper.animateCost(discountTextView, discount.toFloat().roundCost())
        }
    }

    private fun updateDelivery() {
        // For pickup the delivery group is hidden and no price is computed.
        val pickup = isPickup()
        deliveryGroup.visible(!pickup)
        if (pickup) return
        val deliveryPrice = SumManager.getDeliveryPrice(basket, if (bonusCheckBox.isChecked) getBonusToPay() else 0.0)
        // A zero delivery price is shown as the "free" string instead of a cost.
        if (deliveryPrice.isZero()) {
            dostTextView.text = resString(R.string.general_free)
        } else {
            dostTextView.setCost(deliveryPrice)
        }
    }

    private fun updateBonusPayment() {
        // With bonuses disabled the row is hidden and the basket's bonus amount is left untouched.
        if (!bonusesEnabled) {
            bonusView.gone()
            return
        }
        val bonusToPay = getBonusToPay()
        val bonusVisible = bonusToPay > 0
        bonusView.visible(bonusVisible)
        // This passes false where the switch listener passes true. Example: `bonusToPay` is 150
        // with the switch off, so the row shows 150 but the basket receives 0.0.
        basket.setBonusesToPay(if (bonusCheckBox.isChecked) bonusToPay else 0.0, false)
        if (bonusVisible) {
            CostAnimationHelper.animateBonusCost(bonusTextView, bonusToPay)
        }
    }

    private fun updateBonusRegistration() {
        val useBonuses = bonusCheckBox.isChecked
        // The prompt shows only if bonuses are enabled, accrual is above 0, accrual is not hidden,
        // and either the switch is off or returning bonuses while paying with them is allowed.
        // Null bonus settings count as not hidden. Example: with the switch on and
        // `returnBonusesWhenPayBonuses` false, it is hidden.
        val visible = bonusesEnabled &&
            (useBonuses && returnBonusesWhenPayBonuses || !useBonuses) &&
            getBonusesReturnFromOrder() > 0 &&
            SettingsPref.getBonusesSettings()?.hideAccrual != true
        newBonusRegistrationView.visible(visible)
        if (!visible) return
        // Registered users see no registration text, and their click listener is cleared so the
        // row does nothing.
        newBonusRegistration.visible(!UserPref.isUserRegistered())
        if (!UserPref.isUserRegistered()) {
            newBonusRegistrationView.setOnClickListener { router().navigateTo(AppScreens.registrationScreen(), false) }
        } else {
            newBonusRegistrationView.setOnClickListener(null)
        }
        // Shows the accrual as a whole number; `toInt` drops any fraction, so 12.9 displays as 12.
        CostAnimationHelper.animateWithFormatter(newBonusCountView, getBonusesReturnFromOrder().toFloat()) { bonuses, _ ->
            StringBuilder(bonuses.toInt().toString())
        }
    }

    private fun updateLeadTime() {
        val cartSettings = BranchDataCache.getBranchData()?.regionalSettings?.info?.cart
        // Shown only when the branch cart settings explicitly set `leadTime` to true; a missing
        // branch or cart also hides it.
        val visible = cartSettings?.leadTime == true
        leadTimeView.visible(visible)
        if (visible) {
            val isAlways = SettingsPref.getRegionalSettings()?.preOrderSettings?.isAlways == true
            // A pre-order setting of "always" uses the global minimum time; otherwise the local
            // minimum is used.
            val leadTime = if (isAlways) PickupDeliveryManager.minimumTimeGlobal() else PickupDeliveryManager.minimumTimeLocal()
            leadTimeView.showMinutes(leadTime)
            leadTimeView.setRightSideText(resString(R.string.basket_lead_time_title))
        }
    }

    private fun updateNotice() {
        val notice = BranchDataCache.getBranchData()?.regionalSettings?.info?.cart?.notice
        // Hidden when the notice is null or empty.
        val visible = notice?.isNotEmpty() == true
        noticeView.visible(visible)
        if (visible) {
            noticeView.showDrawableIcon(R.drawable.ic_priority)
            noticeView.setRightSideText("$notice")
        }
    }

    private fun updatePromoContainer() {
        // Before `setData` this returns without changing the container's visibility.
        specialOfferManager ?: return
        val promoCodeEnabled = BranchDataCache.getBranchData()?.regionalSettings?.info?.options?.promoCode == true
        val noPromotions = basket.getPromoCodeOffers().isEmpty()
        // Visible only when promo codes are enabled for the branch and the basket holds no
        // promo-code offers.
        promoContainer.visible(promoCodeEnabled && noPromotions)
    }

    /**
     * Receives whether the promo field currently holds text; clearing or applying a code reports
     * false.
     */
    interface PromoStateListener {
        fun onPromoStateChanged(visible: Boolean)
    }
}
