/*
 * Renders one bonus report as a card: the remaining amount coloured by state, the report date, the
 * type icon and description, the total and spent sums, and lines for when the bonus becomes
 * available and when it expires. bind stores the report and fills every field, then calls
 * updateAvailableDate and updateExpireDate, which pick a wording from the whole-day distance to
 * each date. When that distance is zero, a DateCountdownTimer writes its ticks into the line and
 * binds the stored report again when it finishes. Both timers are cancelled on detach and rebuilt
 * on attach from the stored report; with no stored report, attach leaves the date lines as they
 * are.
 */
package com.norneno.presentation.feature.bonus.view

import android.content.Context
import android.util.AttributeSet
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.bonuses.BonusReport
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.managers.BonusIconManager
import com.norneno.domain.utility.NorneNoCalendar
import com.norneno.domain.utility.NorneNoDateFormat
import com.norneno.presentation.base.view.IconDateTextView
import com.norneno.presentation.base.view.costView.CostTextView
import com.norneno.presentation.base.view.shadowRoundedView.ShadowRoundedView
import datetime.DateDiffCalculator
import p1.ViewExtensions.bindView
import utils.formatPrice as formatMoney
import androidx.core.content.ContextCompat.getColor
import p1.ResourceStrings.getString
import p1.ViewExtensions.hide
import p1.ViewExtensions.setVisible as show
import timer.DateCountdownTimer

class BonusItemView(
        context: Context,
        attributeSet: AttributeSet?,
        defAttrStyle: Int
) : ShadowRoundedView(context, attributeSet, defAttrStyle) {

	@JvmOverloads
	constructor(
			context: Context,
			attributeSet: AttributeSet? = null
	) : this(context, attributeSet, 0)

	private val dateView: IconDateTextView by bindView(this, R.id.itemBonusDate)
	private val costView: CostTextView by bindView(this, R.id.itemBonusCost)
	private val typeView: IconDateTextView by bindView(this, R.id.itemBonusType)
	private val dateAvailableView: IconDateTextView by bindView(this, R.id.itemBonusDateAvailable)
	private val dateExpireView: IconDateTextView by bindView(this, R.id.itemBonusDateExpire)
	private val sumView: IconDateTextView by bindView(this, R.id.itemBonusSum)
	private val sumExpendedView: IconDateTextView by bindView(this, R.id.itemBonusSumExpended)

	/**
	 * Last report given to bind, read by the date helpers and by the timer finish callbacks. When
	 * it is null they return early, and isAvailable then reports true while isExpired reports
	 * false.
	 */
	private var report: BonusReport? = null
	private val timeFormat = NorneNoDateFormat("HH:mm")
	private val locationDateFormat = NorneNoDateFormat.getLocationDateFormat()
	private var availableTimer: DateCountdownTimer? = null
	private var expireTimer: DateCountdownTimer? = null
	private var availableNow = false
	private var expiredNow = false

	/**
	 * Shows when the bonus becomes available, or hides the line if there is no availability date
	 * or it has already passed. Example: five days ahead shows the formatted calendar date; one
	 * day shows the tomorrow wording with an HH:mm time; a negative count falls through to the
	 * generic available text.
	 */
	private fun updateAvailableDate() {
		// A rebound card drops the previous report's countdown; a same-day date starts its own.
		availableTimer?.cancel()
		val actualReport = report ?: return
		val availableDate = actualReport.dateAvailable
		if (availableDate == null) {
			hide(dateAvailableView)
			return
		}

		if (isAvailable()) {
			hide(dateAvailableView)
		} else {
			show(dateAvailableView)

			// number of days left until the date becomes available
			var days = 0
			// If the callback is not invoked, days stays 0, which sends control to the countdown
			// branch.
			DateDiffCalculator.diffInDays(availableDate) { days = it }

			// Covers 3 up to Integer.MAX_VALUE - 1; negative counts skip every numbered branch.
			if (days in 3 until Integer.MAX_VALUE) {
				val date = locationDateFormat.format(availableDate)
				val timeAvailableString = String.format(getString(R.string.bonus_available_in), date)
				dateAvailableView.setText(timeAvailableString)
			} else if (days == 2) {
				val time = timeFormat.format(availableDate)
				val timeAvailableString = String.format(getString(R.string.bonus_available_after_tomorrow_in), time)
				dateAvailableView.setText(timeAvailableString)
			} else if (days == 1) {
				val time = timeFormat.format(availableDate)
				val timeAvailableString = String.format(getString(R.string.bonus_available_tomorrow_in), time)
				dateAvailableView.setText(timeAvailableString)
			} else if (days == 0) {
				// A same-day date gets a live countdown instead of static text, and the timer
				// writes into dateAvailableView itself.
				startAvailableTimer()
			} else {
				dateAvailableView.setText(R.string.bonus_available)
			}

			availableNow = (days == 0)
		}
	}

	/**
	 * Works like updateAvailableDate for the expiry line but never hides it: a missing date shows
	 * the indefinite text, and a fully spent bonus shows the spent text before any day count is
	 * taken.
	 */
	private fun updateExpireDate() {
		// A rebound card drops the previous report's countdown; a same-day date starts its own.
		expireTimer?.cancel()
		val actualReport = report ?: return
		val expireDate = actualReport.dateExpire
		if (expireDate == null) {
			dateExpireView.setText(R.string.bonus_indefinitely)
			return
		}

		// Example: sum 300 and sumExpended 300 give 0, so the spent text is shown even when an
		// expiry date still lies ahead.
		if (actualReport.sum - actualReport.sumExpended <= 0) {
			dateExpireView.setText(R.string.bonus_spent)
			return
		}

		// number of days left until the bonus expires
		var days = 0
		DateDiffCalculator.diffInDays(expireDate) { days = it }

		if (days in 3 until Integer.MAX_VALUE) {
			val date = locationDateFormat.format(expireDate)
			val timeAvailableString = String.format(getString(R.string.bonus_expire_in), date)
			dateExpireView.setText(timeAvailableString)
		} else if (days == 2) {
			val time = timeFormat.format(expireDate)
			val timeAvailableString = String.format(getString(R.string.bonus_expire_after_tomorrow_in), time)
			dateExpireView.setText(timeAvailableString)
		} else if (days == 1) {
			val time = timeFormat.format(expireDate)
			val timeAvailableString = String.format(getString(R.string.bonus_expire_tomorrow_in), time)
			dateExpireView.setText(timeAvailableString)
		} else if (days == 0) {
			startExpireTimer()
		} else {
			dateExpireView.setText(R.string.bonus_expire)
		}

		expiredNow = (days == 0)
	}

	/**
	 * True once the availability moment is at or before now, compared in milliseconds; with no
	 * report or no date the bonus counts as available.
	 */
	private fun isAvailable(): Boolean {
		val actualReport = report ?: return true
		val availableDate = actualReport.dateAvailable ?: return true
		return NorneNoCalendar.getInstance(availableDate).timeInMillis <= NorneNoCalendar.getInstance().timeInMillis
	}

	/**
	 * Uses the same millisecond comparison for expiry, but missing data here means not expired.
	 */
	private fun isExpired(): Boolean {
		val actualReport = report ?: return false
		val expireDate = actualReport.dateExpire ?: return false
		return NorneNoCalendar.getInstance(expireDate).timeInMillis <= NorneNoCalendar.getInstance().timeInMillis
	}

	/**
	 * Builds a fresh countdown to the availability date unless that date has already passed, in
	 * which case the line is hidden.
	 */
	private fun startAvailableTimer() {
		if (availableTimer != null) {
			availableTimer!!.cancel()
		}
		val availableDate = report?.dateAvailable
		if (availableDate != null && !isAvailable()) {
			availableTimer = DateCountdownTimer(availableDate).apply {
				setPrefix(getString(R.string.bonus_available_from_timer))
				setOnTick { dateAvailableView.setText(it) }
			}
			// On finish the stored report is bound again, so the day logic reruns and, with the
			// date now past, hides the line.
			availableTimer!!.setOnFinish {
				report?.run { bind(this) }
			}
			availableTimer!!.start()
		} else {
			hide(dateAvailableView)
		}
	}

	private fun startExpireTimer() {
		if (expireTimer != null) {
			expireTimer!!.cancel()
		}
		val expireDate = report?.dateExpire
		if (expireDate != null && !isExpired()) {
			expireTimer = DateCountdownTimer(expireDate).apply {
				setPrefix(getString(R.string.bonus_expire_from_timer))
				setOnTick { dateExpireView.setText(it) }
			}
			// Binding again after expiry also recolours the cost, because isExpired now returns
			// true.
			expireTimer!!.setOnFinish {
				report?.run { bind(this) }
			}
			expireTimer!!.start()
		} else {
			dateExpireView.setText(R.string.bonus_expire)
		}
	}

	/**
	 * Reruns both date lines, so countdowns cancelled on detach start again.
	 */
	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		updateAvailableDate()
		updateExpireDate()
	}

	/**
	 * Stops both countdowns so they do not keep writing into a card that is no longer attached.
	 */
	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		if (expireTimer != null) {
			expireTimer!!.cancel()
		}
		if (availableTimer != null) {
			availableTimer!!.cancel()
		}
	}

	fun bind(bonusReport: BonusReport) {
		report = bonusReport

		dateView.setDate(bonusReport.date)

		// Shows what remains, sum minus sumExpended: 1000 with 250 spent shows 750.
		costView.text = formatMoney((bonusReport.sum - bonusReport.sumExpended))
		// Red when nothing remains or the expiry has passed, green otherwise.
		val costActiveColor = if (bonusReport.sum - bonusReport.sumExpended <= 0 || isExpired()) {
			R.color.pinkish_red
		} else {
			R.color.pea_green
		}
		costView.setTextColor(getColor(context, costActiveColor))

		// Runs after report is assigned, because both date updates read the stored report, not the
		// argument.
		updateAvailableDate()

		typeView.setIcon(BonusIconManager.getBonusIcon(bonusReport.type, SettingsPref.getActivityField()))
		typeView.setText(bonusReport.description)

		sumView.setText(formatMoney(bonusReport.sum))
		sumExpendedView.setText(formatMoney(bonusReport.sumExpended))

		updateExpireDate()
	}
}
