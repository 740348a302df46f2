/*
 * Shows delivery or pickup details in a header: the average or cooking time, minimum order sum,
 * delivery cost and free-delivery threshold, each in its own group. bind fills the groups and
 * hides those whose show flag is off, then lays them out for the current orientation. Attaching to
 * a window and configuration changes repeat that layout pass. The child view lists built in
 * onFinishInflate drive both the layout pass and the colour pass, which runs when the view becomes
 * visible or setIsHeaderView is called.
 */
package com.norneno.presentation.feature.menu.view

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.pref.LocationPref
import com.norneno.presentation.base.view.base.BaseImageView
import com.norneno.presentation.base.view.base.BaseTextView
import com.norneno.presentation.base.view.costView.CostTextView
import model.HeaderMenuData
import extensions.bindView
import p1.ContextUtils.dpToPx
import utils.formatPrice
import p1.ContextUtils.getAttrColor
import p1.ResourceStrings.getString as getResString
import extensions.setVisible as visible

class HeaderMenuView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /** Bound lazily, so nothing is looked up before inflation. */
    private val timeView by bindView<TextView>(R.id.header_menu_avg_time)
    private val timeTextView by bindView<TextView>(R.id.header_menu_avg_time_text)
    private val minSumView by bindView<CostTextView>(R.id.header_menu_min_sum)
    private val deliveryCostView by bindView<CostTextView>(R.id.header_menu_delivery)
    private val freeDeliveryView by bindView<CostTextView>(R.id.header_menu_free_delivery)

    private val timeDeliveryGroup by bindView<LinearLayout>(R.id.header_menu_avg_time_group)
    private val minSumGroup by bindView<LinearLayout>(R.id.header_menu_min_sum_group)
    private val deliveryCostGroup by bindView<LinearLayout>(R.id.header_menu_delivery_group)
    private val freeDeliveryGroup by bindView<LinearLayout>(R.id.header_menu_free_dost_group)
    private val headerTitle by bindView<BaseTextView>(R.id.header_title)

    /**
     * Read once at construction and used as the top margin of the centred inner blocks in the
     * vertical layout.
     */
    private val headerTextMargin = resources
        .getDimensionPixelOffset(R.dimen.header_main_text_margin)

    /**
     * When true, titles and subtitles take the toolbar text colour instead of the main text
     * colour.
     */
    private var isHeaderView = false

    fun bind(model: HeaderMenuData) {
        bindTime(model)
        // The minimum sum has no show flag, and bind never changes the visibility of its group.
        minSumView.updateCost(model.minSum)

        bindDeliveryCost(model)

        bindFreeDelivery(model)

        // Runs after the group visibilities are set, because the chosen layout depends on how many
        // groups are visible.
        onOrientationChanged(context.resources.configuration.orientation)

        headerTitle.text =
            getResString(if (LocationPref.isDelivery()) R.string.info_delivery else R.string.info_pickup)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Repeats the layout for the current configuration on attachment, even when bind has not
        // yet run.
        onOrientationChanged(context.resources.configuration.orientation)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // A null configuration falls into the vertical branch of onOrientationChanged.
        onOrientationChanged(newConfig?.orientation)
    }

    /**
     * These lists stay empty until onFinishInflate, so earlier centring and colour passes touch no
     * inner blocks, icons or texts.
     */
    private var childGroups = listOf<LinearLayout>()
    private var groups = listOf<LinearLayout>()
    private var iconViews = listOf<BaseImageView>()
    private var titleViews = listOf<BaseTextView>()
    private var subtitleViews = listOf<BaseTextView>()

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Each list is ordered time, minimum sum, delivery cost, free delivery, matching the order
        // in groups.
        childGroups = listOf(
            findViewById(R.id.header_menu_avg_time_group_child),
            findViewById(R.id.header_menu_min_sum_group_child),
            findViewById(R.id.header_menu_delivery_group_child),
            findViewById(R.id.header_menu_free_dost_group_child),
        )
        groups = listOf(
            timeDeliveryGroup, minSumGroup, deliveryCostGroup, freeDeliveryGroup
        )

        iconViews = listOf(
            findViewById(R.id.header_menu_avg_time_icon),
            findViewById(R.id.header_menu_min_sum_icon),
            findViewById(R.id.header_menu_delivery_icon),
            findViewById(R.id.header_menu_free_delivery_icon),
        )
        titleViews = listOf(
            findViewById(R.id.header_menu_avg_time),
            findViewById(R.id.header_menu_min_sum),
            findViewById(R.id.header_menu_delivery),
            findViewById(R.id.header_menu_free_delivery),
        )
        subtitleViews = listOf(
            findViewById(R.id.header_menu_avg_time_text),
            findViewById(R.id.header_menu_min_sum_text),
            findViewById(R.id.header_menu_delivery_text),
            findViewById(R.id.header_menu_free_delivery_text),
        )
    }

    private fun bindDeliveryCost(headerMenuData: HeaderMenuData) {
        deliveryCostGroup.visible(headerMenuData.showDeliveryCost)
        if (headerMenuData.showDeliveryCost) {
            // The delivery cost arrives as text. A value that parses as a number, such as "150",
            // is shown formatted as a price; anything else is shown unchanged.
            val deliveryCost = headerMenuData.deliveryCost.toDoubleOrNull()
            if (deliveryCost != null)
                deliveryCostView.setText(formatPrice(deliveryCost))
            else
                deliveryCostView.setText(headerMenuData.deliveryCost)
        }
    }

    private fun bindFreeDelivery(headerMenuData: HeaderMenuData) {
        freeDeliveryGroup.visible(headerMenuData.showFreeDelivery)
        if (headerMenuData.showFreeDelivery) {
            freeDeliveryView.updateCost(
                headerMenuData.freeDeliverySum
            )

        }
    }

    private fun applyOrientation(orientation: Int) {
        var layoutOrientation = orientation

        // With two or fewer visible groups they always go in a row
        if (groups.filter {
                // INVISIBLE groups still count here; only GONE ones are left out. Example: with
                // only time and delivery cost shown, portrait still gives a row.
                it.visibility != View.GONE
            }.size <= 2) {
            layoutOrientation = LinearLayout.HORIZONTAL
        }

        when (layoutOrientation) {
            LinearLayout.VERTICAL -> {
                // Vertical: each inner block is centred and pushed down by the header text margin.
                childGroups.forEach {
                    it.gravity = Gravity.CENTER
                    (it.layoutParams as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
                        layoutParams.topMargin = headerTextMargin
                    }

                }
            }

            LinearLayout.HORIZONTAL -> {
                // Horizontal: inner blocks align to the start and are pulled up 2dp by a negative
                // top margin.
                childGroups.forEach {
                    it.gravity = Gravity.START
                    (it.layoutParams as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
                        layoutParams.topMargin = -dpToPx(context, 2.0f)
                    }
                }
            }
        }
        // Only the four groups change orientation; this view keeps its own.
        timeDeliveryGroup.orientation = layoutOrientation
        minSumGroup.orientation = layoutOrientation
        deliveryCostGroup.orientation = layoutOrientation
        freeDeliveryGroup.orientation = layoutOrientation

    }

    private fun onOrientationChanged(orientation: Int?) {
        // Landscape asks for horizontal. Portrait, undefined or null asks for vertical, which
        // applyOrientation may still switch to horizontal.
        when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                applyOrientation(LinearLayout.HORIZONTAL)
            }

            else -> {
                applyOrientation(LinearLayout.VERTICAL)
            }
        }
    }


    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        // Colours are refreshed only when this view or an ancestor becomes visible; hiding does
        // nothing.
        if (visibility == View.VISIBLE) {
            updateColors()
        }
    }

    private fun updateColors() {
        // Icons always take the main text colour; only titles and subtitles follow isHeaderView.
        val iconColor = getAttrColor(context, R.attr.colorMainText)

        iconViews.forEach { it.setImageColor(iconColor) }

        val textColor = if (!isHeaderView)
            getAttrColor(context, R.attr.colorMainText)
        else
            getAttrColor(context, R.attr.colorToolbarText)

        titleViews.forEach { it.setTextColor(textColor) }
        subtitleViews.forEach { it.setTextColor(textColor) }
    }

    fun setIsHeaderView(isHeaderView: Boolean) {
        this.isHeaderView = isHeaderView
        updateColors()
    }

    private fun bindTime(headerMenuData: HeaderMenuData) {
        timeDeliveryGroup.visible(headerMenuData.showTime)
        // The time text is written only when shown, but the subtitle is always set: the
        // cooking-time label when isCookTime is true, the average-time label otherwise.
        if (headerMenuData.showTime)
            timeView.text = headerMenuData.time

        timeTextView.text =
            getResString(if (headerMenuData.isCookTime) R.string.header_menu_cook_time else R.string.header_menu_average_time)
    }
}
