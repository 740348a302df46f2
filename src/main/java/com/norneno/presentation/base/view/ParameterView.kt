/*
 * Shows a list of food parameters as a row of equal-width cells, or, when they do not fit, as one
 * wide cell holding the chosen parameter that opens ParameterSelector. updateLayout turns the
 * available width into a column count and column width. rebuildViews inflates one main cell plus
 * one text cell per column, and refreshItems decides which of them are visible and what they show.
 * setParameters supplies the data and mode flags, then refreshes. Choices are reported through
 * listener, and the options cell reports through modifierListener.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.foods.FoodParameter
import app.display.BackgroundDrawableFactory
import screen.ScreenMetrics
import kotlin.math.floor
import p1.ContextUtils
import utils.ParameterSelector
import p1.ResourceStrings
import p1.ViewExtensions

class ParameterView @JvmOverloads constructor(
    context: Context,
    val attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Called with the newly chosen parameter, from a cell click or from the selector; clicking the
     * cell that is already chosen does not call it.
     */
    var listener: ((FoodParameter) -> Unit)? = null
    /**
     * Called only from the options cell that showOptionsButton puts in the last column.
     */
    var modifierListener: (() -> Unit)? = null

    private var modifierMode: Boolean = false
    private var chosenParameter: FoodParameter? = null
    private var haveModifier: Boolean = false
    /**
     * Never reassigned here, so any cell background built with a null color uses this value.
     */
    private var defaultBackgroundColor = 0

    private var columnCount: Int = 0
    private var columnWidth: Float = 0f

    private var mainView: View? = null
    private var mainTextView: TextView? = null
    /**
     * Holds a copy of the list from setParameters; in the row mode, cell i shows parameters[i].
     */
    private val parameters = mutableListOf<FoodParameter>()
    private val backgroundItemColor = ContextUtils.getAttrColor(context, R.attr.colorParameterBackgroundItem)
    private val textColor = ContextUtils.getAttrColor(context, R.attr.colorButtonText)
    private val backgroundColor = ContextUtils.getAttrColor(context, R.attr.colorParameterBackground)
    private val radius = ContextUtils.getDimensionPixels(context, R.dimen.main_radius).toFloat()
    private val bigHalfSpacing = ContextUtils.getDimensionPixels(context, R.dimen.spacing_big_half)

    private var spacing = context.resources.getDimensionPixelOffset(R.dimen.spacing_normal)

    private var itemHeight: Int =
        context.resources.getDimensionPixelSize(R.dimen.parameter_height)

    private var paddingStartEnd: Int = context.resources.getDimensionPixelSize(R.dimen.parameter_view_padding_start_end)

    private val inflater = LayoutInflater.from(context)

    private val textPaint = Paint().apply {
        textSize = context.resources.getDimensionPixelSize(R.dimen.font_size_13).toFloat()
        typeface = ResourcesCompat.getFont(context, R.font.opensans_bold)
    }

    /**
     * Narrowest allowed column: the options label measured at the 14 font size, plus padding on
     * both sides. Because it is lazy, it uses paddingStartEnd as it stood on first read, and later
     * changes in applyModeDimensions do not alter it.
     */
    private val minWidth by lazy {
        val optionsText = ResourceStrings.getString(R.string.food_options)
        val paint = Paint()
        paint.textSize = context.resources
            .getDimensionPixelSize(R.dimen.font_size_14)
            .toFloat()
        paddingStartEnd * 2.0f + paint.measureText(optionsText)
    }

    private val textViews = ArrayList<TextView>()

    /**
     * Cells carry their FoodParameter in the tag, so untagged cells (such as the options cell) are
     * ignored, and a parameter equal to the chosen one causes no update and no callback.
     */
    private val parameterClickListener = OnClickListener { clickView ->
        val parameter = clickView.tag as? FoodParameter ?: return@OnClickListener
        ViewExtensions.performClickFeedback(clickView)

        if (parameter == chosenParameter) {
            return@OnClickListener
        }
        chosenParameter = parameter
        updateSelection()

        listener?.invoke(parameter)
    }

    private val parameterBackground by lazy {
        val radius = ContextUtils.getDimensionPixels(context, R.dimen.parameter_radius).toFloat()
        BackgroundDrawableFactory.createRoundedDrawable(backgroundColor, radius)
    }

    /**
     * -1 means no width has been processed yet; refreshItems does nothing until updateLayout has
     * accepted a positive width.
     */
    private var lastWidth = -1

    /**
     * Screen width minus spacing on both sides, used where the view's own width may not be
     * measured yet.
     */
    private val viewWidth get() = ScreenMetrics.getScreenWidth() - spacing * 2

    init {
        gravity = Gravity.CENTER_VERTICAL
        clipToPadding = false
        clipChildren = false
        background = parameterBackground
        updateLayout(viewWidth)
    }

    private fun applyStyle(view: View, onlyForSelectState: Boolean) {
        ViewExtensions.applySelectableStyle(view, radius, bigHalfSpacing, onlyForSelectState)
    }

    /**
     * Skips non-positive widths and repeats of the last width, so views are rebuilt only when the
     * width really changes.
     */
    private fun updateLayout(forWidth: Int) {
        if (forWidth <= 0) return
        if (lastWidth == forWidth) {
            return
        }
        lastWidth = forWidth
        val width = forWidth - paddingStart - paddingEnd
        // n columns need n*minWidth + (n-1)*spacing, which rearranges to this floor; e.g. width
        // 1000, spacing 20, minWidth 180 gives floor(1020/200) = 5 before the orientation caps.
        columnCount = floor((width + spacing) / (minWidth + spacing)).toInt()
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            && columnCount > 5
        ) {
            columnCount = 5
        }
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            && columnCount > 4
        ) {
            columnCount = 4
        }
        // Splits what remains after the gaps; continuing the example with the portrait cap of 4:
        // (1000 - 80 + 20) / 4 = 235 per column.
        columnWidth = (width - spacing * columnCount + spacing) * 1f / columnCount
        rebuildViews()
        refreshItems()
    }

    private fun createItemBackground(backgroundColor: Int?): Drawable {
        return BackgroundDrawableFactory.createSelectableBackground(
            context,
            radius,
            backgroundColor ?: defaultBackgroundColor,
            backgroundItemColor
        )
    }

    private fun addSelectedParameterView() {
        val mainView =
            inflater.inflate(R.layout.custom_parameter_text_list, null, false)

        // Weight columnCount - 1 lets the main cell span every column but one, leaving room for
        // the options cell; with 4 columns its weight is 3 against the options cell's 1.
        val params = LayoutParams(0, itemHeight, columnCount - 1f)
        params.marginEnd = spacing
        mainView.layoutParams = params
        mainView.background = createItemBackground(backgroundItemColor)

        val mainTextView = mainView.findViewById<TextView>(R.id.custom_parameter_text_list)

        mainTextView.text = chosenParameter?.fullDescription
        ViewExtensions.setTextStyle(mainTextView, R.style.ParameterSelectedTextStyle)

        // Does nothing while no parameter is chosen; otherwise the selector's result updates the
        // chosen parameter, this cell's text and the listener.
        mainView.setOnClickListener {
            chosenParameter?.let { parameter ->
                ViewExtensions.performClickFeedback(it)
                ParameterSelector.show(
                    this,
                    parameters,
                    parameter,
                    { item -> item.fullDescription },
                    { selectedParameter ->
                        chosenParameter = selectedParameter
                        mainTextView.text = selectedParameter.fullDescription
                        listener?.invoke(selectedParameter)
                    }
                )
            }
        }

        applyStyle(mainView, false)
        addView(mainView)
        this.mainView = mainView
        this.mainTextView = mainTextView
    }

    /**
     * Each cell gets weight 1 and a gap after it, except the last, so the cells fill the row
     * evenly.
     */
    private fun addParameterViews() {
        textViews.clear()
        for (i in 0 until columnCount) {
            val view = inflater.inflate(
                R.layout.custom_parameter_text,
                null,
                false
            ) as TextView
            val params = LayoutParams(0, itemHeight, 1f)
            if (i != columnCount - 1) {
                params.marginEnd = spacing
            }
            view.layoutParams = params
            view.background = createItemBackground(null)

            view.setOnClickListener(parameterClickListener)
            applyStyle(view, true)
            addView(view)
            textViews.add(view)
        }
    }

    /**
     * Пересоздает дочерние view.
     * используем эту функцию только когда изменяется
     * spacing или главная ширина
     */
    private fun rebuildViews() {
        // The main cell is added first so it sits at the start of the row; addParameterViews
        // clears textViews itself, so no stale cells remain referenced.
        removeAllViews()
        addSelectedParameterView()
        addParameterViews()
    }

    /**
     * Если не хватает места, то главное значение
     * растягивается в длину
     */
    private fun isOverflowing(): Boolean {
        // In the two-column layout outside modifier mode the single wide cell is always used.
        if (ContextUtils.isTwoColumnLayout(context) && !modifierMode) return true

        // With a modifier the last column is kept for the options cell; e.g. 4 columns and 4
        // parameters leave only 3 free cells, so the row overflows.
        val availableParametersCount = if (haveModifier) {
            columnCount - 1
        } else {
            columnCount
        }
        if (parameters.size > availableParametersCount) {
            return true
        }

        // максимальная ширина для каждого значения
        val availableWidthPerValue = columnWidth - (paddingStartEnd * 2)
        // Also overflows when any label is wider than a column minus its inner padding, e.g. 235 -
        // 2*paddingStartEnd.
        return parameters.any { parameter ->
            textPaint.measureText(parameter.fullDescription) > availableWidthPerValue
        }
    }

    /**
     * Устанавливает значение [marginEnd]
     * у переданного view
     */
    private fun View.setRightMargin(marginEnd: Int) {
        (layoutParams as? MarginLayoutParams)?.marginEnd = marginEnd
    }

    /**
     * Only the main cell is adjusted; the row cells get their margins in refreshItems.
     */
    private fun setParameterListMarginEnd(marginEnd: Int) {
        mainView?.setRightMargin(marginEnd)
    }

    /**
     * Reuses the last row cell as the options cell: accent background, options text and a click
     * handler that goes to modifierListener. Not done in the two-column layout.
     */
    private fun showOptionsButton() {
        if (ContextUtils.isTwoColumnLayout(context)) return
        val optionsView = textViews.lastOrNull() ?: return

        optionsView.background = createItemBackground(ContextUtils.getAccentColor(context))
        applyStyle(optionsView, false)
        optionsView.text = ResourceStrings.getString(R.string.food_options)
        optionsView.setOnClickListener(::onOptionsClick)
        optionsView.setTextColor(textColor)

        ViewExtensions.setVisible(optionsView, true)
    }

    private fun onOptionsClick(view: View) {
        modifierListener?.invoke()
    }

    /**
     * Обновляет выделение текущего параметра
     */
    private fun updateSelection() {
        // Matches by parameterId; with no chosen parameter the cell styles are left as they are.
        val parameter = chosenParameter ?: return
        for (textView in textViews) {
            val itemParameter = textView.tag as? FoodParameter ?: continue

            val isSelected = parameter.parameterId == itemParameter.parameterId
            if (isSelected) {
                ViewExtensions.setTextStyle(textView, R.style.ParameterSelectedTextStyle)
            } else {
                ViewExtensions.setTextStyle(textView, R.style.ParameterUnselectedTextStyle)
            }
            textView.isSelected = isSelected
        }
    }

    /**
     * Перезаполняет элементы
     * сохраняя их состояние
     */
    private fun refreshItems() {
        // Nothing to show without parameters or before the first accepted width.
        if (parameters.isEmpty()
            || columnCount < 0
            || lastWidth <= 0
        ) {
            return
        }
        val overflowing = isOverflowing()
        if (overflowing) {
            // Когда элементы начинают растягиваться,
            // то все дочерние View скрываются и отображается общий
            // view с полным значением
            for (textView in textViews) {
                ViewExtensions.setVisible(textView, false)
            }
            mainView?.let {
                ViewExtensions.setVisible(it, true)
            }
            // The gap after the main cell is kept only when the options cell is shown beside it.
            if (haveModifier) {
                if (!ContextUtils.isTwoColumnLayout(context)) {
                    setParameterListMarginEnd(spacing) // Устанавливаем отступ вручную при переполнении
                    showOptionsButton()
                } else {
                    setParameterListMarginEnd(0)
                }
            } else {
                setParameterListMarginEnd(0)
            }

            mainTextView?.text = chosenParameter?.fullDescription
        } else {
            mainView?.let {
                ViewExtensions.setVisible(it, false)
            }
            // отображаем элементы
            for (i in 0 until columnCount) {
                if (haveModifier && i == columnCount - 1) {
                    showOptionsButton()
                    break
                }
                val textView = textViews.getOrNull(i) ?: break
                val parameter = parameters.getOrNull(i)
                val otherParameter = parameters.getOrNull(i + 1)
                // Without a modifier, the cell showing the last parameter loses its end gap; e.g.
                // 4 columns and 2 parameters give cell 1 a margin of 0, while cells 2 and 3 keep
                // the spacing and are hidden.
                if (parameter != null
                    && otherParameter == null
                    && !haveModifier
                ) {
                    textView.setRightMargin(0)
                } else {
                    textView.setRightMargin(spacing)
                }
                if (parameter == null) {
                    ViewExtensions.setVisibleOrInvisible(textView, false, haveModifier)
                } else {
                    ViewExtensions.setVisible(textView, true)
                    textView.tag = parameter
                    textView.text = parameter.fullDescription

                    // The last cell may have been turned into the options button by an earlier
                    // refresh, so its neutral background, selectable style and parameter click
                    // handler are reapplied here.
                    if (i == columnCount - 1) {
                        textView.background = createItemBackground(null)
                        applyStyle(textView, true)
                        textView.setOnClickListener(parameterClickListener)
                    }
                }
            }
            updateSelection()
        }
    }

    /**
     * Acts only in the two-column layout outside modifier mode, switching to the smaller height,
     * padding and gaps and rebuilding with the current columnCount. Otherwise nothing changes, and
     * earlier values are not restored.
     */
    private fun applyModeDimensions(isModifierMode: Boolean) {
        if (ContextUtils.isTwoColumnLayout(context) && !isModifierMode) {
            spacing = context.resources.getDimensionPixelOffset(R.dimen.spacing_normal)
            itemHeight = context.resources.getDimensionPixelSize(R.dimen.parameter_height_with_two_column)

            // Уменьшаем отступы в самом ViewGroup и внутри ячеек
            // для 2-колоночного режима
            paddingStartEnd = context.resources.getDimensionPixelSize(R.dimen.parameter_view_padding_start_end_with_two_column)
            setPadding(context.resources.getDimensionPixelSize(R.dimen.spacing_very_little), context.resources.getDimensionPixelSize(R.dimen.spacing_very_little),
                context.resources.getDimensionPixelSize(R.dimen.spacing_very_little), context.resources.getDimensionPixelSize(R.dimen.spacing_very_little)
            )

            rebuildViews()
        }
    }

    /**
     * Обновляет значения параметров
     */
    fun setParameters(
        parameters: List<FoodParameter>?,
        chosenParameter: FoodParameter?,
        isHaveModifier: Boolean,
        isModifierMode: Boolean
    ) {
        // Dimensions are applied before the layout pass so rebuilt cells use them. updateLayout is
        // given the measured width, which is 0 before the first layout and then does nothing. If
        // it does run, its refresh still sees the old list, and the final refreshItems applies the
        // new data.
        applyModeDimensions(isModifierMode)

        updateLayout(width)
        haveModifier = isHaveModifier
        this.parameters.clear()
        this.modifierMode = isModifierMode
        if (parameters != null) {
            this.parameters.addAll(parameters)
        }
        this.chosenParameter = chosenParameter

        refreshItems()
    }

    /**
     * An orientation change can change both the screen width and the column cap (5 in landscape, 4
     * in portrait), so the layout is recalculated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayout(viewWidth)
    }
}
