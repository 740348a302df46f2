/*
 * Implements a themed toolbar view that inflates its own layout and then manages three regions: a
 * navigation icon slot, a title, and a row of action icons that callers add to the container.
 * Colours and icon sizes come from theme attributes and dimension resources, or from fixed
 * fallbacks while the layout editor is rendering it. Its height is set when it is attached to a
 * window and set again when the orientation changes, with the last applied orientation stored so
 * unchanged configurations are skipped.
 */
package com.norneno.presentation.base.view.toolbar

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.base.BaseImageView
import com.norneno.presentation.base.view.base.BaseTextView
import m2.DefaultNavigationIconView
import m2.NavigationIconView
import m2.ToolbarItem
import p1.ContextUtils
import p1.ResourceStrings
import p1.ViewExtensions

class FSToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val toolbarContainer by ViewExtensions.bindView<LinearLayout>(
        this,
        R.id.toolbarContainer
    )
    private val toolbarNavigationView by ViewExtensions.bindView<FrameLayout>(
        this,
        R.id.toolbarNavigationView
    )
    private val toolbarTitle by ViewExtensions.bindView<BaseTextView>(this, R.id.toolbarTitle)

    /**
     * In edit mode the preview uses fixed dp values instead of the ResourceStrings lookups.
     */
    private val iconSize = if (isInEditMode) ContextUtils.dpToPx(context, 22) else ResourceStrings.getDimension(R.dimen.toolbar_icon_size)
    private val iconPadding =
        if (isInEditMode) ContextUtils.dpToPx(context, 7) else ResourceStrings.getDimension(R.dimen.toolbar_icon_padding)
    val iconColor = if (isInEditMode) context.getColor(R.color.color_accent) else ContextUtils.getAttrColor(context, R.attr.colorToolbarIcon)

    // Same dimension as the portrait height
    private val landscapeHeight: Int by lazy {
        context.resources.getDimensionPixelSize(R.dimen.toolbar_height_portrait)
    }
    private val portraitHeight: Int by lazy {
        context.resources.getDimensionPixelSize(R.dimen.toolbar_height_portrait)
    }

    /**
     * Replacing the view empties the slot first, so it holds at most one icon. A null value hides
     * the slot.
     */
    var navigationView: NavigationIconView? = null
        set(value) {
            field = value
            this.toolbarNavigationView.removeAllViews()
            ViewExtensions.setVisible(this.toolbarNavigationView, field != null)
            field?.let {
                this.toolbarNavigationView.addView(it)
            }
        }

    var navigationClickListener: (() -> Unit)? = null

    private var orientation = Configuration.ORIENTATION_UNDEFINED

    init {
        View.inflate(context, R.layout.custom_toolbar, this)
        navigationView = DefaultNavigationIconView(context)
        navigationView?.setColor(iconColor)
        // The callback is read at click time, so navigationClickListener can be assigned after
        // construction.
        val listener = OnClickListener { v: View ->
            this@FSToolbar.navigationClickListener?.let { l ->
                l()
            }
        }
        toolbarNavigationView.setOnClickListener(listener)
        toolbarContainer.background =
            ColorDrawable(ContextUtils.getAttrColor(context, R.attr.colorToolbar))
        toolbarTitle.setTextColor(
            ContextUtils.getAttrColor(context, R.attr.colorToolbarText)
        )

        // Runs after the default navigation view is set, so the visibility applied here overrides
        // the one the setter applied.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FSToolbar)
        try {
            // A resource id of 0 means the title attribute was not given, and the title is left
            // unchanged.
            val title = typedArray.getResourceId(1, 0)
            if (title != 0) {
                val titleString =
                    if (isInEditMode) context.getString(title) else ResourceStrings.getString(title)
                this.setTitle(titleString)
            }
            // Defaults to false, so the navigation slot is hidden unless the attribute turns it
            // on.
            val showNavButton = typedArray.getBoolean(0, false)
            ViewExtensions.setVisible(this.toolbarNavigationView, showNavButton)
        } finally {
            // In the finally block the TypedArray is recycled even if a string lookup throws.
            typedArray.recycle()
        }
    }

    /**
     * Both the minimum height and the layout height are set, and requestLayout applies the change.
     * The container's layout params must already exist, which holds once the view is attached.
     */
    private fun applyOrientation(orientation: Int) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.toolbarContainer.minimumHeight = this.landscapeHeight
            this.toolbarContainer.layoutParams.height = this.landscapeHeight
        } else {
            this.toolbarContainer.minimumHeight = this.portraitHeight
            this.toolbarContainer.layoutParams.height = this.portraitHeight
        }
        requestLayout()
        // Stores the applied orientation, which onConfigurationChanged compares against.
        this.orientation = orientation
    }

    fun addItem(item: ToolbarItem) {
        val imageView = BaseImageView(context)
        // The width is the icon plus padding on both sides. In edit mode that is 22 + 2 × 7 = 36
        // dp.
        val layoutParams = LayoutParams(
            iconSize + iconPadding * 2,
            LayoutParams.MATCH_PARENT
        )
        imageView.layoutParams = layoutParams
        imageView.setPadding(iconPadding, 0, iconPadding, 0)
        imageView.setImageColor(iconColor)
        imageView.scaleType = ImageView.ScaleType.CENTER
        this.toolbarContainer.addView(imageView)
        // Binding happens after the view is added, once it already has its size, colour and scale
        // type.
        item.bind(imageView)
    }

    fun clearItems() {
        // This removes every child of the container, not only the views that addItem added.
        this.toolbarContainer.removeAllViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        orientation = context.resources.configuration.orientation
        applyOrientation(orientation)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Skips a null configuration and any change that keeps the same orientation.
        if (newConfig != null && this.orientation != newConfig.orientation) {
            this.applyOrientation(newConfig.orientation)
        }
    }

    fun setTitle(resId: Int) {
        // This overload resolves the string through ResourceStrings instead of the context.
        this.toolbarTitle.text = ResourceStrings.getString(resId)
    }

    fun setTitle(text: String?) {
        this.toolbarTitle.text = text
    }

}
