/*
 * Implements a form field that combines a title with one of several value widgets, and
 * applyInputType chooses which one is live. That method decides which child views are shown and
 * which listeners are attached for edit, spinner, text, click or checkbox mode. A two-value state
 * feeds updateExpandedState, which restyles the title, shows or hides the value view and applies a
 * ConstraintSet that either pins or frees the title's bottom edge. Value setters write to the
 * phone mask when one is set, otherwise to the edit field or the text view, and then move the
 * state to active or inactive. Spinner picks pass through a wrapper that updates this view before
 * telling the caller, and the IME "next" action moves focus to the next visible edit-mode sibling.
 */
package com.norneno.presentation.base.view.inputView

import android.content.Context
import android.os.Build
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.NorneNo.Spb1000Obedov.R
import input.FieldSpinnerListener
import input.InputTypeUtils
import input.InputViewType
import utils.ParameterSelector
import p1.ResourceStrings
import extensions.bindView
import p1.childViews
import p1.clearTextWatchers
import p1.fadeOut
import extensions.hide
import p1.isInFocus
import p1.refresh
import p1.setFocusChangeListener
import p1.setMaxLength
import p1.setTextAndSelection
import p1.setTextStyle
import p1.setTextWatcher
import extensions.setVisible
import extensions.showKeyboard
import p1.toggleSwitch
import q5.PhoneMask
import form.FormField

/**
 * View для полей ввода.
 */
class TextInputView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), FormField {

  /**
   * ACTIVE means the title is expanded and the value view is shown; INACTIVE collapses the title
   * and hides the value view.
   */
  private enum class State { ACTIVE, INACTIVE }

  private val containerLayout
    by bindView<ConstraintLayout>(R.id.text_input_container)

  private val progressBar
    by bindView<ProgressBar>(R.id.text_input_progress)

  private val titleView
    by bindView<TextView>(R.id.text_input_title)

  val editView
    by bindView<EditText>(R.id.text_input_edit)

  private val clearEditView
    by bindView<ImageView>(R.id.clear_input_edit)

  private val textView
    by bindView<TextView>(R.id.text_input_text)

  private val iconView
    by bindView<ImageView>(R.id.text_input_icon)

  private val switchView
    by bindView<SwitchCompat>(R.id.text_input_switch)

  /**
   * Created on first use and shared by both the collapse and the expand transitions.
   */
  private val transition: AutoTransition by lazy { AutoTransition() }

  /**
   * When non-null, edit-mode values are read, written and cleared through this mask instead of
   * editView's raw text, and reset(clearText = true) leaves the edit text alone.
   */
  var phoneWatcher: PhoneMask? = null

  private var state = State.INACTIVE
  private var inputViewType: InputViewType? = null
  /**
   * Base title without the counter suffix; it carries the " *" marker while required is true.
   */
  private var titleText = ""
  private var required = false
  /**
   * Zero turns the remaining-characters counter in the title off.
   */
  private var maxCount: Int = 0
  private var textLength: Int = 0
  /**
   * Choices offered by the spinner picker; selectItem and setValue look them up by position or
   * exact text.
   */
  private val items = mutableListOf<String>()
  /**
   * Kept even outside edit mode, so flags set early are applied when applyInputType switches to
   * EDIT.
   */
  private var inputTypeFlags: Int = 0

  /**
   * Cache of TextInputView siblings used by the IME "next" action; it is rebuilt when empty or
   * when saveViews is false.
   */
  private val siblingViews = mutableListOf<TextInputView>()

  var valueListener: ((String) -> Unit)? = null
  var editTextFocusListener: ((Boolean) -> Unit)? = null

  private var clickListener: OnClickListener? = null
  private var checkListener: ((Boolean) -> Unit)? = null
  private var itemListener: FieldSpinnerListener? = null
  /**
   * Holds the wrapper separately so applyEnabled can restore it after disabling nulls
   * itemListener.
   */
  private var savedItemListener: FieldSpinnerListener? = null

  /**
   * The layout must be inflated before any bound child view is touched; the edit field then gets a
   * fresh generated id, so each instance's field has its own id.
   */
  init {
    View.inflate(context, R.layout.custom_text_input, this)
    editView.id = View.generateViewId()
  }

  /**
   * Cloned from the live constraints on each access, so only the title's bottom connection differs
   * from the current layout.
   */
  private val collapseTitleSet: ConstraintSet
    get() = ConstraintSet().apply {
      clone(containerLayout)
      connect(titleView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
    }

  private val expandTitleSet: ConstraintSet
    get() = ConstraintSet().apply {
      clone(containerLayout)
      clear(titleView.id, ConstraintSet.BOTTOM)
    }

  /**
   * beginDelayedTransition has to run before applyTo so that the constraint change is animated
   * rather than applied at once.
   */
  private fun collapseTitle(animate: Boolean) {
    if (animate) TransitionManager.beginDelayedTransition(containerLayout, transition)
    collapseTitleSet.applyTo(containerLayout)
  }

  /**
   * Hides the clear button, optionally empties the value, and collapses only when the value is
   * empty, so a filled field that loses focus stays expanded.
   */
  fun reset(clearText: Boolean = false, animate: Boolean = true) {
    setClearAndIconVisibility(false)
    if (clearText) {
      if (inputViewType == InputViewType.EDIT) {
        if (phoneWatcher == null) editView.setText("")
      } else {
        textView.text = ""
      }
    }
    if (isValueEmpty()) {
      state = State.INACTIVE
      updateExpandedState(animate = animate)
    }
  }

  override fun setClickListener(listener: OnClickListener?) {
    clickListener = listener
    setOnClickListener(listener)
  }

  private fun expandTitle(animate: Boolean) {
    if (animate) TransitionManager.beginDelayedTransition(containerLayout, transition)
    expandTitleSet.applyTo(containerLayout)
  }

  /**
   * Handles only IME_ACTION_NEXT. The sibling list is the reversed TextInputView children of
   * parentView, and the search begins just after this view without wrapping. Example: siblings [A,
   * B, C] with current B checks only C and returns false if C is hidden or not in edit mode; with
   * current C the start index 3 reaches the size and becomes 0, so A, B and C are checked.
   */
  private fun focusNextEditable(
    actionId: Int,
    saveViews: Boolean,
    parentView: ViewGroup
  ): Boolean {
    if (actionId != EditorInfo.IME_ACTION_NEXT) return false
    // refresh views cache
    if (!saveViews) siblingViews.clear()
    if (siblingViews.isEmpty()) {
      val filtered = parentView.childViews.mapNotNull { it as? TextInputView }.toMutableList()
      filtered.reverse()
      siblingViews.addAll(filtered)
    }
    val currentIndex = siblingViews.indexOf(this)
    var startIndex = currentIndex + 1
    if (startIndex >= siblingViews.size) startIndex = 0
    if (startIndex < 0) return false
    for (i in startIndex until siblingViews.size) {
      val view = siblingViews[i]
      if (view.visibility == VISIBLE && view.inputViewType == InputViewType.EDIT) {
        view.activate()
        return true
      }
    }
    return false
  }

  private fun onEditorAction(actionId: Int, saveViews: Boolean, parentView: ViewGroup): Boolean {
    return focusNextEditable(actionId, saveViews, parentView)
  }

  private fun onEditClick(v: View) {
    activate()
  }

  private fun onClearClick(v: View?) {
    editView.setText("")
  }

  /**
   * The external focus callback runs first. Gaining focus activates the field, and losing focus
   * calls reset without clearing the text.
   */
  private fun onEditFocusChange(v: View?, hasFocus: Boolean) {
    editTextFocusListener?.invoke(hasFocus)
    if (hasFocus) {
      activate()
    } else {
      reset()
    }
  }

  private fun onSpinnerClick(v: View) {
    showSuggestions()
  }

  /**
   * A click anywhere on the view flips the switch, so the whole row acts as the checkbox.
   */
  private fun onCheckboxClick(v: View) {
    switchView.toggleSwitch()
    switchView.refresh()
  }

  private fun onCheckedChange(buttonView: CompoundButton, isChecked: Boolean) {
    applyChecked(isChecked)
  }

  override fun setSelectListener(listener: (Boolean) -> Unit) {
    checkListener = listener
  }

  /**
   * Replaces the previous items. With selectFirstItem, the caller's own listener is told about
   * item 0 directly rather than through the wrapper, and item 0 is then shown without animation.
   */
  override fun setItems(items: List<String>, listener: FieldSpinnerListener, selectFirstItem: Boolean) {
    this.items.clear()
    this.items.addAll(items)
    itemListener = ItemListenerWrapper(listener, baseField = this)
    savedItemListener = itemListener
    if (items.isNotEmpty() && selectFirstItem) {
      listener.onSelect(items[0], 0)
      setValueWithAnimation(items[0], animate = false)
    }
  }

  /**
   * newState defaults to the current state. Checkbox mode styles both title and value, and
   * CLICK_NEW uses the same styles in both states. Every other mode styles only the title; an
   * inactive title containing the " *" required marker gets the primary hint style.
   */
  private fun applyTitleStyle(newState: State = state) {
    when (inputViewType) {
      InputViewType.CHECKBOX -> {
        when (newState) {
          State.ACTIVE -> {
            titleView.setTextStyle(R.style.TitleTextStyleCheckbox)
            textView.setTextStyle(R.style.ValueTextStyle)
          }
          State.INACTIVE -> {
            titleView.setTextStyle(R.style.HintTextStyle)
            textView.setTextStyle(R.style.ValueTextStyleLight)
          }
        }
      }
      InputViewType.CLICK_NEW -> {
        when (newState) {
          State.ACTIVE -> {
            titleView.setTextStyle(R.style.TitleTextStyleClick)
            textView.setTextStyle(R.style.ValueTextStyleClick)
          }
          State.INACTIVE -> {
            titleView.setTextStyle(R.style.TitleTextStyleClick)
            textView.setTextStyle(R.style.ValueTextStyleClick)
          }
        }
      }
      else -> {
        val textTitleStyle = when (newState) {
          State.ACTIVE -> R.style.TitleTextStylePrimary
          State.INACTIVE -> {
            if (titleView.text.contains(" *", ignoreCase = true)) {
              R.style.HintPrimaryTextStyle
            } else {
              R.style.HintTextStyle
            }
          }
        }
        titleView.setTextStyle(textTitleStyle)
      }
    }
  }

  /**
   * Does nothing while the counter is off. Example: titleText "Name", maxCount 50 and textLength
   * 12 give "Name - 38" while active, and plain "Name" while inactive.
   */
  private fun updateTitleText() {
    if (maxCount == 0) return
    when (state) {
      State.ACTIVE -> titleView.text = "$titleText - ${maxCount - textLength}"
      State.INACTIVE -> titleView.text = titleText
    }
  }

  /**
   * Appends " *" once when required and strips every occurrence otherwise. It then restyles, since
   * applyTitleStyle checks for that marker.
   */
  private fun updateRequiredMark() {
    if (required) {
      if (!titleText.contains(" *")) {
        titleText += " *"
      }
    } else {
      titleText = titleText.replace(" *", "")
    }
    titleView.text = titleText
    applyTitleStyle()
  }

  /**
   * For modes where InputTypeUtils.hasIcon is true, the state is recomputed from the text view's
   * emptiness and overrides whatever the caller set. requestFocus opens the keyboard only in edit
   * mode, and clearFocus affects only edit mode.
   */
  private fun updateExpandedState(requestFocus: Boolean = true, clearFocus: Boolean = true, animate: Boolean = true) {
    if (InputTypeUtils.hasIcon(inputViewType)) {
      state = if (textView.text.isNotEmpty()) State.ACTIVE else State.INACTIVE
    }

    updateTitleText()
    applyTitleStyle()

    when (state) {
      State.ACTIVE -> {
        if (inputViewType == InputViewType.EDIT) {
          editView.setVisible()
          if (requestFocus) {
            editView.requestFocus()
            editView.showKeyboard()
          }
        } else {
          textView.setVisible()
        }
        setExpanded(true, animate)
      }
      
      State.INACTIVE -> {
        if (inputViewType == InputViewType.EDIT) {
          if (clearFocus) editView.clearFocus()
          editView.hide()
        } else {
          textView.hide()
        }
        setExpanded(false, animate)
      }
    }
  }

  /**
   * Showing the clear button also hides the icon, but hiding it leaves the icon as it is.
   */
  private fun setClearAndIconVisibility(state: Boolean) {
    clearEditView.setVisible(state)
    if (state) setIconVisibility(false)
  }

  private fun setIconVisibility(state: Boolean) {
    iconView.setVisible(state)
  }

  /**
   * Title movement is animated only in edit and spinner modes; other modes snap even when animate
   * is true.
   */
  private fun setExpanded(expand: Boolean, animate: Boolean) {
    val anim = animate && (inputViewType == InputViewType.EDIT || inputViewType == InputViewType.SPINNER)
    if (expand) expandTitle(anim) else collapseTitle(anim)
  }

  /**
   * Restyles from the checked flag rather than from state, then notifies the select listener.
   */
  private fun applyChecked(isChecked: Boolean) {
    applyTitleStyle(newState = if (isChecked) State.ACTIVE else State.INACTIVE)
    checkListener?.invoke(isChecked)
  }

  /**
   * Run when leaving edit mode, so the edit field's focus and text callbacks stop touching this
   * view.
   */
  private fun clearListeners() {
    setOnClickListener(null)
    editView.onFocusChangeListener = null
    editView.clearTextWatchers()
  }

  /**
   * The clear button appears only when the value is non-empty and the edit field holds focus.
   */
  fun activate(requestFocus: Boolean = true, animate: Boolean = true) {
    state = State.ACTIVE
    updateExpandedState(requestFocus = requestFocus, animate = animate)
    if (!isValueEmpty() && editView.isInFocus()) {
      setClearAndIconVisibility(true)
    }
  }

  /**
   * Non-positive limits are ignored. With enableMaskTitle false the length limit still applies,
   * but the title counter stays off.
   */
  fun setMaxLength(maxCount: Int, enableMaskTitle: Boolean) {
    if (maxCount <= 0) return
    this.maxCount = if (enableMaskTitle) maxCount else 0
    this.textLength = editView.text.length
    editView.setMaxLength(maxCount)
  }

  /**
   * Applies only to modes where InputTypeUtils.hasIcon is true; re-enabling restores the listener
   * saved by setClickListener.
   */
  override fun setClickEnabled(enable: Boolean) {
    if (!InputTypeUtils.hasIcon(inputViewType)) return
    if (enable) {
      iconView.setVisible()
      setOnClickListener(clickListener)
    } else {
      iconView.hide()
      setOnClickListener(null)
    }
  }

  /**
   * Shows nothing when there are no items or the spinner is disabled, which leaves itemListener
   * null; the current text is passed as the preselected item.
   */
  private fun showSuggestions() {
    if (items.isEmpty()) return
    val listener = itemListener ?: return
    ParameterSelector.show(
      baseField = this,
      items = items,
      selectItem = textView.text.toString(),
      callback = { item: String, position: Int -> listener.onSelect(item, position) }
    )
  }

  /**
   * A ViewGroup parent gives the keyboard a "next" action whose handler moves to a sibling field;
   * any other parent gets "done" and no action handler.
   */
  fun bindImeOptions(parentView: View, saveViews: Boolean = true) {
    var flags = editView.imeOptions
    flags = flags and EditorInfo.IME_ACTION_NEXT.inv()
    flags = flags and EditorInfo.IME_ACTION_DONE.inv()
    if (parentView is ViewGroup) {
      editView.imeOptions = flags or EditorInfo.IME_ACTION_NEXT
      editView.setOnEditorActionListener { _, actionId, _ ->
        onEditorAction(actionId, saveViews, parentView)
      }
    } else {
      editView.imeOptions = flags or EditorInfo.IME_ACTION_DONE
    }
  }

  /**
   * Disabling a spinner nulls itemListener so showSuggestions returns early, while
   * savedItemListener keeps the wrapper for re-enabling.
   */
  override fun applyEnabled(isEnable: Boolean) {
    when (inputViewType) {
      InputViewType.EDIT -> {
        setIconVisibility(isEnable)
        setClearAndIconVisibility(false)
      }

      InputViewType.SPINNER -> {
        setIconVisibility(isEnable)
        itemListener = if (isEnable) savedItemListener else null
      }

      InputViewType.TEXT,
      InputViewType.CLICK,
      InputViewType.CLICK_NEW -> {
        setIconVisibility(isEnable)
        setClearAndIconVisibility(false)
      }

      else -> {}
    }
  }

  /**
   * Switching away from edit mode first detaches the edit listeners. The icon is shown for
   * spinners and for modes where InputTypeUtils.hasIcon is true.
   */
  fun applyInputType(inputViewType: InputViewType) {
    if (inputViewType != InputViewType.EDIT && this.inputViewType == InputViewType.EDIT) {
      clearListeners()
    }
    this.inputViewType = inputViewType

    iconView.setVisible(inputViewType == InputViewType.SPINNER || InputTypeUtils.hasIcon(inputViewType))
    switchView.setVisible(inputViewType == InputViewType.CHECKBOX)

    when (inputViewType) {
      InputViewType.EDIT -> {
        editView.setVisible()
        textView.hide()
        setInputTypeEdit(type = inputTypeFlags)
        setOnClickListener { view ->
          onEditClick(view)
        }
        clearEditView.setOnClickListener { view ->
          onClearClick(view)
        }
        // Carries text shown in the text view over into the edit field, unless a phone mask owns
        // the value.
        val text = textView.text.toString()
        if (text.isNotEmpty() && phoneWatcher == null) {
          editView.setTextAndSelection(text)
        }
        editView.setFocusChangeListener({ v, hasFocus ->
          onEditFocusChange(v, hasFocus)
        })
        // On each change, reports the mask value or the trimmed text, refreshes the counter when
        // it is on, and shows the clear button only for a non-empty, focused field.
        editView.setTextWatcher(applyAndNotify = true) { text ->
          val watcher = phoneWatcher
          if (watcher != null) valueListener?.invoke(watcher.getValue().orEmpty())
          else valueListener?.invoke(text.trim().toString());
          if (maxCount != 0) {
            textLength = text.length
            updateTitleText()
          }
          setClearAndIconVisibility(!isValueEmpty() && editView.isInFocus())
        }
      }

      InputViewType.SPINNER -> {
        editView.hide()
        textView.hide()
        val listener = View.OnClickListener { view ->
          onSpinnerClick(view)
        }
        setOnClickListener(listener)
        iconView.setOnClickListener(listener)
      }

      // Carries the edit field's text into the text view and drops any click handler.
      InputViewType.TEXT -> {
        editView.hide()
        textView.setVisible()
        val text = editView.text.toString()
        if (text.isNotEmpty()) textView.text = text
        setOnClickListener(null)
      }

      InputViewType.CLICK,
      InputViewType.CLICK_NEW -> {
        editView.hide()
        textView.setVisible()
      }

      InputViewType.CHECKBOX -> {
        editView.hide()
        textView.setVisible()
        setOnClickListener { view ->
          onCheckboxClick(view)
        }
        switchView.setOnCheckedChangeListener { buttonView, isChecked ->
          onCheckedChange(buttonView, isChecked)
        }
      }
    }
  }

  /**
   * With a phone mask, emptiness is judged by the mask's value and not by the characters typed.
   */
  private fun isValueEmpty(): Boolean {
    return if (inputViewType == InputViewType.EDIT) {
      val watcher = phoneWatcher
      if (watcher != null) watcher.getValue().orEmpty().isEmpty() else editView.text.isEmpty()
    } else
      textView.text.isEmpty()
  }

  /**
   * In spinner mode the text must exactly match an item; unmatched, null or empty text is ignored,
   * and a match notifies the listener. In other modes empty text resets and clears the field, and
   * any other text fills it and activates it.
   */
  override fun setValue(text: String?, requestFocus: Boolean) {
    if (inputViewType == InputViewType.SPINNER) {
      if (text.isNullOrEmpty()) return
      val index = items.indexOf(text)
      if (index >= 0) selectItem(index, true)
      return
    }
    if (text.isNullOrEmpty()) {
      reset(clearText = true)
    } else {
      if (inputViewType == InputViewType.EDIT) {
        val watcher = phoneWatcher
        if (watcher != null) watcher.setValue(text)
        else editView.setText(text)
      } else {
        textView.text = text
      }
      activate(requestFocus = requestFocus)
    }
  }

  /**
   * Never requests focus. Empty input only collapses the field and does not erase the existing
   * text.
   */
  override fun setValueWithAnimation(text: String?, animate: Boolean) {
    if (text.isNullOrEmpty()) {
      state = State.INACTIVE
      updateExpandedState(requestFocus = false, animate = animate)
    } else {
      if (inputViewType == InputViewType.EDIT) {
        val watcher = phoneWatcher
        if (watcher != null) watcher.setValue(text)
        else editView.setText(text)
      } else {
        textView.text = text
      }
      state = State.ACTIVE
      updateExpandedState(requestFocus = false, animate = animate)
    }
  }

  override fun getBooleanValue(): Boolean {
    return if (inputViewType == InputViewType.CHECKBOX) switchView.isChecked else false
  }

  override fun getInputType(): InputViewType? {
    return inputViewType
  }

  /**
   * Checkbox mode returns the strings "true" or "false"; the phone-mask value is returned
   * untrimmed.
   */
  override fun getTextValue(): String {
    return when (inputViewType) {
      InputViewType.EDIT -> {
        val watcher = phoneWatcher
        if (watcher != null) watcher.getValue().orEmpty() else editView.text.toString().trim()
      }
      InputViewType.CHECKBOX -> if (switchView.isChecked) "true" else "false"
      else -> textView.text.toString().trim()
    }
  }

  override fun hideProgress() {
    containerLayout.setVisible()
    progressBar.hide()
  }

  /**
   * An out-of-range position is ignored. The second updateExpandedState call keeps focus where it
   * is.
   */
  override fun selectItem(position: Int, triggerListener: Boolean) {
    val item = items.getOrNull(position) ?: return
    setValueWithAnimation(item, false)
    updateExpandedState(requestFocus = false, clearFocus = false)
    if (triggerListener) savedItemListener?.onSelect(item, position)
  }

  /**
   * Ends pending title transitions on the container once the view leaves the window.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    TransitionManager.endTransitions(containerLayout)
  }

  /**
   * Collapses without animation and without requesting focus; the cursor is set back to the start.
   */
  override fun clear() {
    if (inputViewType == InputViewType.EDIT) {
      val watcher = phoneWatcher
      if (watcher != null) watcher.clear()
      else {
        editView.setText("")
        editView.setSelection(0)
      }
    } else {
      textView.text = ""
    }
    state = State.INACTIVE
    updateExpandedState(requestFocus = false, animate = false)
  }

  /**
   * Autofill hints exist only from API 26, so older devices skip this call.
   */
  fun setAutofillType(autoFillType: String?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      editView.setAutofillHints(autoFillType)
    }
  }

  /**
   * The title restyle is posted to the view's message queue and runs after the current work;
   * checkListener is not invoked directly here.
   */
  override fun setCheckbox(select: Boolean) {
    switchView.isChecked = select
    post {
      applyTitleStyle(newState = if (select) State.ACTIVE else State.INACTIVE)
    }
  }

  override fun setErrorTextResId(errorId: Int) {
    editView.error = ResourceStrings.getString(errorId)
  }

  /**
   * Stores the flags first, then applies them only in edit mode, where a text or number password
   * type also sets up a show/hide toggle on the icon.
   */
  fun setInputTypeEdit(type: Int) {
    inputTypeFlags = type
    if (inputViewType != InputViewType.EDIT) return
    editView.inputType = type
    // Text password is checked before number password, each as its class and whole variation; the
    // matching variation becomes the flag the toggle swaps in and out.
    val classAndVariation = type and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)
    val bitFlag = when (classAndVariation) {
      InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD -> InputType.TYPE_TEXT_VARIATION_PASSWORD
      InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD -> InputType.TYPE_NUMBER_VARIATION_PASSWORD
      else -> 0
    }
    if (bitFlag == 0) return
    // A selected icon marks the masked state, and onPasswordToggle reads it to pick the direction.
    iconView.isSelected = true
    iconView.setImageResource(R.drawable.ic_password_show)
    iconView.setOnClickListener { view ->
      onPasswordToggle(bitFlag, view)
    }
    // The toggle icon is shown only while there is text to reveal.
    editView.setTextWatcher { text ->
      iconView.setVisible(text.isNotEmpty())
    }
  }

  /**
   * XOR removes the current variation and keeps the class. Example for text passwords: 0x81 (class
   * text plus password) gives base 0x81 xor 0x90 xor 0x80 = 0x91, then or 0x90 gives 0x91, which
   * is visible; from 0x91 the base is 0x81, and or 0x80 returns 0x81.
   */
  private fun onPasswordToggle(flag: Int, view: View) {
    val base = editView.inputType xor InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD xor flag
    val selected = view.isSelected
    if (selected) {
      view.isSelected = false
      iconView.setImageResource(R.drawable.ic_password_hide)
      editView.inputType = base or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
    } else {
      view.isSelected = true
      iconView.setImageResource(R.drawable.ic_password_show)
      editView.inputType = base or flag
    }
    // Puts the cursor back at the end of the text after the input type change.
    editView.setSelection(editView.text.length)
  }

  override fun setInputViewType(inputViewType: InputViewType) {
    applyInputType(inputViewType)
  }

  override fun setRequired(required: Boolean) {
    this.required = required
    updateRequiredMark()
  }

  fun setTextColor(@ColorInt color: Int) {
    if (inputViewType != InputViewType.TEXT) return
    textView.setTextColor(color)
  }

  fun setTextValueBold(bold: Boolean) {
    if (inputViewType != InputViewType.TEXT) return
    if (bold) {
      textView.setTextStyle(R.style.ValueTextStyleBold)
    } else {
      textView.setTextStyle(R.style.ValueTextStyle)
    }
  }

  override fun setTitleHint(hint: String) {
    titleText = hint
    updateRequiredMark()
  }

  override fun showProgress() {
    containerLayout.fadeOut()
    progressBar.setVisible()
  }

  /**
   * Shows the picked item in the field, without animation and without moving focus, before passing
   * the pick to the caller's listener.
   */
  private class ItemListenerWrapper(
    private val baseListener: FieldSpinnerListener,
    private val baseField: TextInputView
  ) : FieldSpinnerListener {
    override fun onSelect(selectItem: String?, selectPosition: Int) {
      baseField.setValueWithAnimation(selectItem, false)
      baseField.updateExpandedState(requestFocus = false, clearFocus = false, animate = false)
      baseListener.onSelect(selectItem, selectPosition)
    }
  }
}
