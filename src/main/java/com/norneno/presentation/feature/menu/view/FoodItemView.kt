/*
 * Shows one food as a card with its name, description, labels, image, parameter chooser, prices,
 * basket counter, favourite button and macros button. onFinishInflate wires the click handlers and
 * fixed sizes once. bind then stores the food, listener, basket and flags, and updateViews
 * refreshes every sub-view from that state. The card has two modes, MENU and MODIFIERS, chosen
 * through changeType. In MODIFIERS the counter edits food.modifierCount locally and reports
 * through changeListener; in MENU the counts come from the Basket and actions go to Listener.
 * Layout orientation follows the device orientation and the menu column count, and is re-applied
 * on attach, on configuration change and on type change.
 */
package com.norneno.presentation.feature.menu.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.FoodParameter
import com.norneno.data.dto.foods.Macros
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.Basket
import com.norneno.presentation.base.view.CounterView
import com.norneno.presentation.base.view.ParameterView
import com.norneno.presentation.base.view.WebImageView
import com.norneno.presentation.base.view.base.BaseTextView
import com.norneno.presentation.base.view.costView.CostTextView
import com.norneno.presentation.base.view.shadowRoundedView.ShadowRoundedView
import com.xiaofeng.flowlayoutmanager.Alignment
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager
import r1.ControllerHolder
import analytics.Analytics
import animation.CostAnimationHelper
import decoration.LabelItemDecoration
import dialog.ImageDialog
import p1.getMainColor as accentColor
import p1.getAttrColor as attrColor
import extensions.bindView
import p1.getDimenPx as dimenPixels
import p1.dpToPx
import extensions.hide
import p1.isTabletScreen
import extensions.menuColumnCount
import utils.setRoundedBackground as setRoundBackground
import extensions.setVisible
import p1.toDimensionPixels
import p1.toPx
import app.display.ImageRatios
import labels.LabelAdapter
import screen.ScreenMetrics
import vectordrawable.VectorIconDrawable
import kotlin.math.max

/**
 * Sub-views are looked up by resource id through bindView. Everything that touches them runs from
 * onFinishInflate onward.
 */
class FoodItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ShadowRoundedView(context, attrs, defStyleAttr) {

    /**
     * Callbacks to the host. The two favourite methods return whether the change was accepted, and
     * only true makes the card flip its favourite state.
     */
    interface Listener {

        fun deleteFavorite(foodId: Int): Boolean
        fun addFavorite(food: Food): Boolean

        /**
         * In MENU mode these counter callbacks are called even when food is null. In MODIFIERS
         * mode they run after the local modifierCount change and are skipped when food is null.
         */
        fun onCounterIncrement(food: Food?)
        fun onCounterDecrement(food: Food?)

        /**
         * lines receives the value of Layout.getEllipsisCount for the description's last line,
         * which is a count of ellipsized characters, not of lines.
         */
        fun onEllipsis(food: Food?, position: Int, lines: Int)
        fun onModifiersClick(food: Food?)

        /**
         * Receives the macros of the food's chosen parameter.
         */
        fun showMacros(macros: Macros?)
    }

    private val container by bindView<LinearLayout>(R.id.food_item_menu_container)
    private val imageContainer by bindView<FrameLayout>(R.id.food_item_menu_image_container)
    private val textContainer by bindView<RelativeLayout>(R.id.food_item_menu_text_container)
    private val nameTextView by bindView<TextView>(R.id.food_item_menu_name)
    private val descriptionTextView by bindView<TextView>(R.id.food_item_menu_description)
    private val labelRecycler by bindView<RecyclerView>(R.id.food_item_menu_label_container)
    private val parameterAloneView by bindView<BaseTextView>(R.id.food_item_menu_parameter_alone)
    private val parameterView by bindView<ParameterView>(R.id.food_item_menu_parameter)
    private val priceTextView by bindView<CostTextView>(R.id.food_item_menu_price)
    private val oldPriceTextView by bindView<CostTextView>(R.id.food_item_menu_old_price)
    private val imageView by bindView<WebImageView>(R.id.food_item_menu_image)
    private val counterView by bindView<CounterView>(R.id.food_item_counter)
    private val favorite by bindView<ImageView>(R.id.food_item_favorite)
    private val macros by bindView<ImageView>(R.id.food_item_macros)
    private val space by bindView<View>(R.id.food_item_space)
    private val footer by bindView<LinearLayout>(R.id.child_footer)

    /**
     * Used as the fill of the heart's background path and as the colour of the round backgrounds
     * behind the favourite and macros buttons.
     */
    private val backgroundColor = context.attrColor(R.attr.colorBackground)
    private val unselectedColor = Color.parseColor("#B2BBBD")
    /**
     * Built on the first use in updateFavorite. A vector path that findPath cannot find is skipped
     * through the safe call rather than failing.
     */
    private val iconFavoriteSelected by lazy {
        VectorIconDrawable(context, R.drawable.ic_favorite)
            .apply {
                findPath("path_favorite")?.setFillColor(context.accentColor())
                findPath("path_favorite_background")?.setFillColor(backgroundColor)
            }
    }
    private val iconFavoriteUnselected by lazy {
        VectorIconDrawable(context, R.drawable.ic_favorite)
            .apply {
                findPath("path_favorite")?.setFillColor(unselectedColor)
                findPath("path_favorite_background")?.setFillColor(backgroundColor)
            }
    }
    private val spacingBig = context.dimenPixels(R.dimen.spacing_big)
    private val halfMargin = context.dimenPixels(R.dimen.half_margin)
    /**
     * Reads the container's current orientation, so it reflects the last orientation
     * applyOrientation set, or the inflated layout's value before that.
     */
    private val previousOrientation get() = container.orientation

    /**
     * Set by bind and flipped only by a favourite click that the listener confirms.
     */
    private var isFavorite = false
    var listener: Listener? = null
    /**
     * Receives COUNTER for modifier counter steps and for parameter choices in MODIFIERS mode, and
     * FAVOURITE for confirmed favourite toggles.
     */
    var changeListener: ((changeType: ChangeType) -> Unit)? = null
    /**
     * Invoked only after a parameter is chosen in MODIFIERS mode.
     */
    var needRedrawParametersListener: (() -> Unit)? = null
    /**
     * Created on the first bind that has labels and reused afterwards.
     */
    private var labelAdapter: LabelAdapter? = null
    /**
     * Passed back through onEllipsis.
     */
    var position = 0
    private var footerVisible = true
    private var basket: Basket? = null
    private var paddingLittle = R.dimen.padding_little.toDimensionPixels()
    var food: Food? = null
    private var forBasket = false
    /**
     * Assigning this directly skips the padding, orientation and text-size updates that changeType
     * performs. Set it before bind, because bind reads it.
     */
    var type = ViewType.MENU
    /**
     * Read once when the view is constructed. Used for the vertical image height and for the
     * tablet label limit.
     */
    private val imageRatio = SettingsPref.itemsImageRatio()

    /**
     * Not forced, so this only re-lays out when the configuration orientation differs from the
     * container's.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        applyOrientation(container.resources.configuration.orientation, false)
    }

    /**
     * A null configuration makes applyOrientation return without change.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        applyOrientation(newConfig?.orientation, false)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        updateFooterMargin()

        // The image opens in a dialog only when the food has an original image URL and the context
        // is a ControllerHolder; otherwise the click does nothing.
        imageView.setOnClickListener {
            val url = food?.image?.originalImage ?: return@setOnClickListener
            val ownerActivity = context as? ControllerHolder ?: return@setOnClickListener
            Analytics.logImageOpened()
            ImageDialog(ownerActivity.supportFragmentManager, url).show()
        }

        counterView.listener = (object : CounterView.CounterListener {

            // In MODIFIERS mode the count stops at 1 (2 becomes 1, and 1 stays 1), yet the counter
            // refresh and COUNTER event still fire. In MENU mode nothing changes locally.
            override fun onMinus() {
                if (type == ViewType.MODIFIERS) {
                    val food = food ?: return

                    if (food.modifierCount > 1) {
                        food.modifierCount -= 1
                    }
                    updateCounter()
                    changeListener?.invoke(ChangeType.COUNTER)
                }
                listener?.onCounterDecrement(food)
            }

            // MODIFIERS mode increments the local modifierCount. Both modes then notify the
            // listener.
            override fun onPlus() {
                if (type == ViewType.MODIFIERS) {
                    val food = food ?: return

                    food.modifierCount += 1
                    updateCounter()
                    changeListener?.invoke(ChangeType.COUNTER)
                }
                listener?.onCounterIncrement(food)
            }
        })

        val tablet = isTablet()
        // The same radius and 8dp value shape the backgrounds of both the macros and favourite
        // buttons.
        val radius = context.dpToPx(360)

        macros.setRoundBackground(radius, context.dpToPx(8), color = backgroundColor)
        macros.setImageResource(R.drawable.ic_kcal)
        macros.setColorFilter(context.accentColor())
        macros.setOnClickListener {
            val food = food ?: return@setOnClickListener
            listener?.showMacros(food.chosenParameter.macros)
        }

        // 3.5 on tablets and 5 otherwise, converted through toPx and applied on all four sides.
        val macrosPadding = (if (tablet) 3.5F else 5F).toPx(resources)
        macros.setPadding(macrosPadding, macrosPadding, macrosPadding, macrosPadding)

        favorite.setRoundBackground(radius, context.dpToPx(8), color = backgroundColor)
        favorite.setOnClickListener {
            val food = food ?: return@setOnClickListener

            // A null listener gives a null result here, which leaves the state unchanged.
            val result = when {
                isFavorite -> listener?.deleteFavorite(food.id)
                else -> listener?.addFavorite(food)
            }
            // The favourite state flips, and the change is reported, only when the listener
            // confirms with true; a null listener or false leaves it unchanged.
            if (result == true) {
                isFavorite = !isFavorite
                updateFavorite()
                changeListener?.invoke(ChangeType.FAVOURITE)
            }
        }

        // A missing layout (text not laid out yet) or zero lines ends the click. Otherwise the
        // last line is queried; with 3 lines, index 2 is checked.
        container.setOnClickListener {
            val ellipsizedLines: Int  = descriptionTextView.layout?.run {
                var lines = lineCount
                if (lines > 0) {
                    lines--
                    getEllipsisCount(lines)
                } else null
            } ?: return@setOnClickListener

            // getEllipsisCount is never negative, so onEllipsis fires whenever a layout with lines
            // exists, including with 0 when nothing is cut.
            if (ellipsizedLines >= 0) {
                listener?.onEllipsis(food, position, ellipsizedLines)
            }
        }

        (if (tablet) 20F else 27F).apply {
            // Both buttons become squares of 20dp on tablets and 27dp otherwise.
            setSquareSize(favorite, this)
            setSquareSize(macros, this)
        }

        // The spacer shows only on non-tablet screens.
        space.setVisible(!tablet)
        parameterView.listener = { chooseParameter(it) }
        parameterView.modifierListener = {
            listener?.onModifiersClick(food)
        }

        // Forced so the image container gets its size even when the orientation already matches
        // the inflated layout.
        applyOrientation(context.resources.configuration.orientation, true)

        oldPriceTextView.paintFlags = oldPriceTextView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

        // Horizontal padding of the text block, 1 on tablets and 6 otherwise; top and bottom
        // padding are cleared to 0.
        val textPadding = (if (tablet) 1F else 6F).toPx(resources)
        textContainer.setPadding(textPadding, 0, textPadding, 0)

        updateTextSizes()
    }

    /**
     * Fields are stored before updateViews because every update step reads them.
     */
    fun bind(
        food: Food,
        listener: Listener? = null,
        isFavorite: Boolean = false,
        basket: Basket? = null,
        forBasket: Boolean = false,
        position: Int = 0
    ) {

        this.food = food

        food.run {
            if (type == ViewType.MODIFIERS) {
                // Modifier items always show at least one unit; a count of 0 becomes 1.
                if (modifierCount < 1) modifierCount = 1
            } else {
                // Only MENU items get the limited, end-ellipsized description that the container
                // click inspects.
                updateDescriptionStyle()
            }
        }
        this.position = position
        this.listener = listener
        this.basket = basket
        this.isFavorite = isFavorite
        this.forBasket = forBasket

        // Uses the chosen parameter at bind time; a later parameter change does not update this
        // visibility.
        macros.visibility = if (food.chosenParameter.ifMacros()) View.VISIBLE else View.GONE

        updateViews()
    }

    /**
     * Combined with the food's only-informing flag in updateFooterVisibility.
     */
    fun setFooterVisible(footerVisible: Boolean) {
        this.footerVisible = footerVisible
        updateFooterVisibility()
    }

    /**
     * Padding is reset on every call. Orientation and text sizes are recomputed only when the type
     * actually changes.
     */
    fun changeType(newType: ViewType) {
        val currentType = type

        type = newType
        when (newType) {
            ViewType.MENU -> setInnerPadding(spacingBig, 0, 0, spacingBig)
            ViewType.MODIFIERS -> setInnerPadding(spacingBig, halfMargin, spacingBig, halfMargin)
        }

        if (currentType != newType) {
            applyOrientation(context.resources.configuration.orientation, true)
            updateTextSizes()
        }
    }

    /**
     * Rebuilds the whole card from the current fields. Prices are set without animation here.
     */
    fun updateViews() {
        descriptionTextView.text = food?.description
        nameTextView.text = food?.name

        updateFavorite()
        updateCounter()
        updateParameters()
        updatePrices(false)
        updateLabels()
        updateImage()

        updateFooterVisibility()
        updateFooterMargin()
    }

    /**
     * Landscape maps to HORIZONTAL, but a horizontal container is used only with a single menu
     * column or in MODIFIERS mode. In landscape with several columns the container stays vertical,
     * so the comparison differs on each call and the layout is recomputed every time.
     */
    private fun applyOrientation(orientationConfig: Int?, forceApply: Boolean) {
        val orientation = orientationConfig ?: return
        val currentOrientation = if (orientation == Configuration.ORIENTATION_LANDSCAPE) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        val spanCount = context.menuColumnCount()
        if (previousOrientation != currentOrientation || forceApply) {
            val params = if (currentOrientation == LinearLayout.HORIZONTAL && (spanCount == 1 || type == ViewType.MODIFIERS)) {
                // Square image of a fixed dimension beside the text.
                val widthHeight = context.resources.getDimensionPixelOffset(R.dimen.food_item_image_height_width_horizontal)
                container.orientation = LinearLayout.HORIZONTAL
                LinearLayout.LayoutParams(widthHeight, widthHeight)
            } else {
                // In vertical layout the height is the item width times imageRatio; for example,
                // an item width of 300px with a ratio of 0.75 gives 225px.
                val screenPercent = if (type == ViewType.MENU) spanCount else 1
                val imageHeight = (ScreenMetrics.itemWidth(screenPercent) * imageRatio).toInt()
                container.orientation = LinearLayout.VERTICAL

                imageContainer.run {
                    // 9 with several columns and 13 otherwise, on the sides and top only. The
                    // horizontal branch leaves this padding as it was.
                    val space = ((if (spanCount > 1) 9f else 13f).toPx(resources))
                    setPadding(space, space, space, 0)
                }
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight)
            }
            imageContainer.layoutParams = params
            // The image URL and the parameter views depend on orientation, so both are refreshed
            // after the change.
            updateImage()
            updateParameters()
        }
    }

    private fun isTablet(): Boolean = context.isTabletScreen()
    /**
     * MODIFIERS mode hides the button. MENU mode only swaps the drawable and does not change
     * visibility.
     */
    private fun updateFavorite() {
        if(type == ViewType.MODIFIERS) {
            favorite.hide()
            return
        }
        if (isFavorite) {
            favorite.setImageDrawable(iconFavoriteSelected)
        } else {
            favorite.setImageDrawable(iconFavoriteUnselected)
        }
    }

    private fun onParameterChanged() {
        Analytics.logParameterChanged()
        updateCounter()
        updatePrices(true)
    }

    /**
     * MODIFIERS mode stores the parameter object directly and notifies both change listeners. MENU
     * mode stores its index, falling back to 0 when the food has no parameter list.
     */
    private fun chooseParameter(parameter: FoodParameter) {
        val food = food ?: return
        if (type == ViewType.MODIFIERS) {
            food.chosenParameter = parameter
            updatePrices(true)
            changeListener?.invoke(ChangeType.COUNTER)
            needRedrawParametersListener?.invoke()
            return
        }
        food.chosenParameterPosition = food.parameters?.indexOf(parameter) ?: 0
        onParameterChanged()
    }

    // Number of labels shown on a tablet depends on the configured image ratio
    private fun <T> limitLabels(labels: List<T>): List<T> = when {
        // Lists of zero or one label pass through. The ratio is matched by exact float equality;
        // for example, ONE_ONE with 6 labels shows the first 4, and an unlisted ratio shows all of
        // them.
        labels.isEmpty() -> emptyList()
        labels.size == 1 -> labels
        imageRatio == ImageRatios.Ratio.DEFAULT_DESKTOP_FLOAT.asFloat() -> labels.takeFirst(3)
        imageRatio == ImageRatios.Ratio.DEFAULT_MOBILE_APPS_FLOAT.asFloat() -> labels.takeFirst(2)
        imageRatio == ImageRatios.Ratio.ONE_ONE_FLOAT.asFloat() -> labels.takeFirst(4)
        imageRatio == ImageRatios.Ratio.FOUR_THREE_FLOAT.asFloat() -> labels.takeFirst(3)
        imageRatio == ImageRatios.Ratio.SIXTEEN_NINE_FLOAT.asFloat() -> labels.takeFirst(3)
        else -> labels
    }

    /**
     * Returns a subList view of the first count items. When count is at least the size, the same
     * list is returned; a size of 2 with a count of 3 keeps both.
     */
    private fun <T> List<T>.takeFirst(count: Int) = if (count < this.size) subList(0, count) else this

    /**
     * Converts dp to pixels and truncates; 27dp at density 2 gives 54px.
     */
    private fun setSquareSize(view: View, size: Float) {
        val pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, resources.displayMetrics).toInt()
        view.layoutParams = view.layoutParams.apply {
            height = pixels
            width = pixels
        }
    }

    /**
     * Tablets in MENU mode use the smaller sizes. Phones and any MODIFIERS card use the larger
     * ones.
     */
    private fun updateTextSizes() {
        if (isTablet() && type == ViewType.MENU) {
            nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.5F)
            descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.5F)
            parameterAloneView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.5F)
            priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.5F)
            oldPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
        } else {
            nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.3F)
            descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.5F)
            parameterAloneView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.5F)
            priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.5F)
            oldPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
        }
    }

    private fun updateDescriptionStyle() {
        // The maximum line count comes from settings, so the description's cut-off point and the
        // ellipsis callback depend on it.
        descriptionTextView.maxLines = SettingsPref.getMaxRowDescription()
        descriptionTextView.ellipsize =  TextUtils.TruncateAt.END
    }

    /**
     * MODIFIERS mode uses the local modifierCount. MENU mode uses the cached parameterCount,
     * re-reading the basket only when that cache is 0 or some parameter has modifiers.
     */
    private fun updateCounter() {
        val food = food ?: return

        if (type == ViewType.MODIFIERS) {
            val foodCount = food.modifierCount
            // The basket icon shows only at 0. Because bind clamps the count to at least 1, the
            // count is normally set.
            counterView.setBasketVisible(foodCount == 0)
            if (foodCount > 0) {
                counterView.count = foodCount
            }
            return
        }
        val parameterHaveModifier = food.isAnyParameterHaveModifier()
        var foodCount = food.parameterCount
        if (foodCount == 0 || parameterHaveModifier) {
            val chosenParameterId = food.chosenParameterId

            // Tablets, and parameters with only one-one required modifiers, use the basket's
            // total. Otherwise the larger of the plain count and the one-one-modifier count wins;
            // 2 and 3 give 3.
            foodCount = if (isTablet() || food.chosenParameter.isContainOnlyOneOneReqModifiers) {
                this.basket?.getTotalCountForItem(chosenParameterId) ?: 0
            } else {
                val withoutModifiers = this.basket?.getCountItemWithoutModifiers(chosenParameterId) ?: 0
                max(withoutModifiers, this.basket?.getTotalWithOneOneModifiers(food.chosenParameterId) ?: 0)
            }

            // Cached on the food, so later binds skip the basket unless the value is 0 or
            // modifiers exist.
            food.parameterCount = foodCount
        }
        // The basket icon shows when the count is 0 or on a tablet. A phone showing 2 hides it.
        counterView.setBasketVisible(!(foodCount != 0 && !isTablet()))
        if (foodCount > 0) {
            counterView.count = foodCount
            counterView.showIndicator()
        } else {
            counterView.count = 0
            counterView.hideIndicator()
        }
    }

    private fun updateFooterMargin() {
        // Bottom margin of 1dp on tablets and 5dp otherwise. It has no effect if the footer's
        // params are not margin params.
        val pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, if (isTablet()) 1F else 5F, resources.displayMetrics).toInt()
        (footer.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = pixels
    }

    /**
     * Elvis binds tighter than &&, so this reads as (not only-informing, or no food) and
     * footerVisible.
     */
    private fun updateFooterVisibility() = applyFooterVisibility(food?.isOnlyInforming()?.not() ?: true && footerVisible)

    private fun applyFooterVisibility(visible: Boolean) {
        footer.visibility = when {
            // Tablets keep the footer's space with INVISIBLE; phones collapse it with GONE.
            !visible && isTablet() -> View.INVISIBLE
            !visible && !isTablet() -> View.GONE
            else -> View.VISIBLE
        }
    }

    private fun updateImage() {
        // Depends on applyOrientation having run, because the container's orientation picks
        // landscape or portrait art.
        val orientation = previousOrientation

        val urlImage = if (orientation == LinearLayout.HORIZONTAL) food?.image?.landscape else food?.image?.portrait
        imageView.loadImage(urlImage, true, scaleType = ImageView.ScaleType.CENTER_CROP)
        imageView.setBackgroundColor(context.attrColor(R.attr.colorBackground))
    }

    /**
     * Empty labels only hide the recycler, and the adapter keeps its old items.
     */
    private fun updateLabels() {
        val food = food ?: return
        labelRecycler.setVisible(food.labels.isNotEmpty())

        if (food.labels.isNotEmpty()) {
            // The adapter, layout manager and decoration are installed once, so rebinding does not
            // stack decorations.
            if (labelAdapter == null) {
                labelAdapter = LabelAdapter()
                labelRecycler.adapter = labelAdapter
                labelRecycler.layoutManager = FlowLayoutManager().apply {
                    setAutoMeasureEnabled(true)
                    setAlignment(Alignment.LEFT)
                }
                labelRecycler.addItemDecoration(LabelItemDecoration(paddingLittle, 0, 0, paddingLittle))
            }
            when {
                context.isTabletScreen() && type == ViewType.MENU -> labelAdapter?.setItems(limitLabels(food.labels))
                else -> labelAdapter?.setItems(food.labels)
            }
        }
    }

    private fun updateParameters() {
        // With no parameter list this returns before changing the visibility of either parameter
        // view.
        val food = food
        // MODIFIERS mode counts as having no modifier parameters, so single-parameter modifier
        // cards use the short text.
        val containParameterWithModifier = (food?.isAnyParameterHaveModifier() ?: false) && (type != ViewType.MODIFIERS)
        val parameters = food?.parameters ?: return

        // Short mode shows one text line: always in the basket, for a single parameter without
        // modifier parameters, or for any single parameter on a tablet.
        val shortDescriptionMode = when {
            forBasket -> true
            parameters.size == 1 && !containParameterWithModifier -> true
            context.isTabletScreen() && parameters.size == 1 -> true
            else -> false
        }

        parameterAloneView.setVisible(shortDescriptionMode)
        parameterView.setVisible(!shortDescriptionMode)

        if (shortDescriptionMode) {
            // The basket shows the chosen parameter; the menu shows the first. An index out of
            // range yields empty text.
            val parameterPosition = if (forBasket) this.food?.chosenParameterPosition ?: 0 else 0
            parameterAloneView.text = parameters.getOrNull(parameterPosition)?.fullDescription ?: ""
        } else {
            parameterView.setParameters(parameters, this.food?.chosenParameter, containParameterWithModifier, type == ViewType.MODIFIERS)
        }
    }

    /**
     * The price is hidden only when it is not positive and the options set hideCostIfZero; null
     * options keep it visible. The old price shows only when it exceeds the price.
     */
    private fun updatePrices(animate: Boolean) {
        val food = food ?: return
        val price = food.chosenParameter.getCalculatedPrice(false)
        val oldPrice = food.chosenParameter.calculatedOldPrice

        val setPriceTextView = price > 0 || food.options?.hideCostIfZero != true
        val setOldPriceTextView = oldPrice > price

        priceTextView.setVisible(setPriceTextView)
        oldPriceTextView.setVisible(setOldPriceTextView)

        // True only for parameter changes. The old price view is updated only when it is visible.
        if (animate) {
            CostAnimationHelper.animateCost(priceTextView, price)
            if (setOldPriceTextView) {
                CostAnimationHelper.animateCost(oldPriceTextView, oldPrice)
            }
        } else {
            priceTextView.setCost(price, null)
            if (setOldPriceTextView) {
                oldPriceTextView.setCostWithoutRounding(oldPrice)
            }
        }
    }

    /**
     * MENU is the menu card; MODIFIERS is the modifier editor with local counts.
     */
    enum class ViewType {
        MENU, MODIFIERS
    }

    /**
     * The kinds of change reported through changeListener.
     */
    enum class ChangeType {
        COUNTER, FAVOURITE
    }
}
