/*
 * A toolbar-styled search field inflated from a layout, made of an edit text with a search icon
 * and a close icon, all colored from theme attributes. Typed text reaches callers two ways: every
 * change goes at once through onQueryTextChanged, and non-empty text goes through
 * onQueryRxTextChanged after a pause in typing. setExpanded shows the view with focus and
 * keyboard, or clears the text and hides it; the close icon either clears or collapses. The
 * container height follows screen orientation: it is set first in onFinishInflate, then reset in
 * onConfigurationChanged only when the orientation differs from the stored one.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.NorneNo.Spb1000Obedov.R
import com.crashlytics.CrashlyticsManager
import com.norneno.presentation.base.view.base.BaseEditText
import p1.getAttrColor
import extensions.hide
import extensions.hideKeyboard
import extensions.bindView as lazyView
import p1.setTextWatcher as onTextChanged
import extensions.setVisible
import extensions.showKeyboard
import com.jakewharton.rxbinding4.widget.textChanges
import java.util.concurrent.TimeUnit

class SearchView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Exposes the same edit text the listeners are attached to, so text a caller sets through it
     * also fires both text callbacks.
     */
    val editView: EditText
        get() = searchEdit

    /**
     * The setter goes through setText, so assigning a query fires onQueryTextChanged, and fires
     * the debounced callback too if the value is non-empty.
     */
    var query: String
        get() = searchEdit.text.toString()
        set(value) = searchEdit.setText(value)

    /**
     * These child views are looked up by id in the inflated layout, so they must not be read
     * before the inflate call in init.
     */
    private val searchEdit by lazyView<BaseEditText>(R.id.search_edit)
    private val searchIcon by lazyView<IconImageView>(R.id.search_icon)
    private val searchClose by lazyView<IconImageView>(R.id.search_close)
    private val searchContainer by lazyView<RelativeLayout>(R.id.search_container)
    private val searchDivider by lazyView<View>(R.id.searchDivider)

    var onQueryTextFocusChangeListener: ((SearchView, Boolean) -> Unit)? = null
    var onQueryTextChanged: ((String) -> Unit)? = null
    var onQueryRxTextChanged: ((String) -> Unit)? = null
    var onExpandedChanged: ((Boolean) -> Unit)? = null
    var onCloseCLick: (() -> Unit)? = null

    /**
     * The orientation last applied to the container height; onConfigurationChanged compares
     * against it so the height is only reset on a real change.
     */
    private var orientation = Configuration.ORIENTATION_UNDEFINED
    /**
     * Both heights are read from resources on first use and reused after that.
     */
    private val landscapeHeight by lazy {
        context.resources.getDimensionPixelSize(R.dimen.toolbar_height_landscape)
    }

    private val portraitHeight by lazy {
        context.resources.getDimensionPixelSize(R.dimen.toolbar_height_portrait)
    }

    init {
        // Inflation must come first, because every step below reads child views of this layout.
        View.inflate(context, R.layout.custom_search_view, this)

        setBackgroundColor(context.getAttrColor(R.attr.colorToolbar))
        val toolbarTextLightColor = context.getAttrColor(R.attr.colorToolbarTextLight)
        searchEdit.setHintTextColor(toolbarTextLightColor)
        searchIcon.setImageColor(toolbarTextLightColor)
        searchClose.setImageColor(toolbarTextLightColor)

        val textColor = context.getAttrColor(R.attr.colorToolbarText)
        // If tinting throws, the error is logged and construction goes on with an untinted field.
        try {
            val editTextBuilder = EditTextTint.Builder(searchEdit)
            editTextBuilder
                    .setTint(textColor)
                    .build()
                    .applyTint()
        } catch (e: Exception) {
            CrashlyticsManager.logThrowable(e)
        }

        searchEdit.setOnFocusChangeListener { v, hasFocus ->
            handleFocusChange(v, hasFocus)
        }

        // This also fires for text set in code, such as the query setter or the clearing done by
        // setExpanded(false).
        searchEdit.onTextChanged {
            onQueryTextChanged?.invoke(it)
        }

        setupQueryObservable()

        searchClose.setOnClickListener {
            onCloseClick(it)
        }
    }

    private fun handleFocusChange(view: View, hasFocus: Boolean) {
        onQueryTextFocusChangeListener?.invoke(this, hasFocus)
    }

    // An empty query collapses the view, otherwise only the text is cleared
    private fun onCloseClick(view: View) {
        if (query.isEmpty()) {
            setExpanded(false)
        } else {
            query = ""
        }
        // This runs after either branch, so the listener sees the text already cleared or the view
        // already collapsed.
        onCloseCLick?.invoke()
    }

    private fun updateContainerHeight(newOrientation: Int) {
        // Without layout params it returns before storing the orientation, so a later
        // configuration change tries again.
        val layoutParams = searchContainer.layoutParams ?: return
        layoutParams.height = if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeHeight
        } else {
            portraitHeight
        }
        searchContainer.layoutParams = layoutParams
        orientation = newOrientation
    }

    // Text changes are debounced before being passed to onQueryRxTextChanged
    private fun setupQueryObservable() {
        // Empty text is filtered out before the debounce, so clearing the field emits nothing.
        // Typing "p", "pi", "piz" less than 700 ms apart emits only "piz", 700 ms after the last
        // keystroke.
        searchEdit
                .textChanges()
                .filter { it.isNotEmpty() }
                .debounce(700, TimeUnit.MILLISECONDS)
                .subscribe { query ->
                    onQueryRxTextChanged?.invoke(query.toString())
                }
    }

    fun setHintText(text: String) {
        searchEdit.hint = text
    }

    /**
     * Both branches report the new state to onExpandedChanged without comparing it to the old one,
     * so calling setExpanded(false) twice notifies twice. Collapsing also clears the text, which
     * fires onQueryTextChanged with "".
     */
    fun setExpanded(expand: Boolean) {
        if (expand) {
            searchEdit.requestFocus()
            searchEdit.showKeyboard()
            setVisible()
            onExpandedChanged?.invoke(expand)
        } else if (!expand) {
            searchEdit.clearFocus()
            searchEdit.hideKeyboard()
            searchEdit.setText("")
            hide()
            onExpandedChanged?.invoke(expand)
        }
    }

    fun setDividerVisible(show: Boolean) {
        searchDivider.setVisible(show)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // A null configuration or orientation leaves the height unchanged.
        newConfig?.orientation?.let { newOrientation ->
            if (orientation != newOrientation) {
                updateContainerHeight(newOrientation)
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The starting orientation is read here, once the children exist, so the container has the
        // right height before any configuration change.
        orientation = context.resources.configuration.orientation
        updateContainerHeight(orientation)
    }
}
