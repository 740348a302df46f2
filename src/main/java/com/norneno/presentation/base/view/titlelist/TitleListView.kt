/*
 * A LinearLayout that shows an optional title, a divider and a list of form rows, each an
 * ItemHolder set up from a FieldKey according to its InputViewType. updateTitle sets the header
 * and hands the keys to bindItems, which rebuilds the `views` map in item order. The public
 * methods find a row by modelName in `views` and act on its holder, so they do nothing until rows
 * have been bound. User input leaves through the listener lambdas, and checkbox changes also write
 * some settings to SettingsPref. replaceItem swaps one row in place and keeps the map order
 * matching the child order.
 */
package com.norneno.presentation.base.view.titlelist

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.managers.TextDataManager
import com.norneno.presentation.base.view.inputView.TextInputView

import input.FieldSpinnerListener
import input.InputTypeUtils
import input.InputViewType

import fields.FieldKey
import fields.ItemHolder

import extensions.bindView
import p1.getColorCompat
import extensions.hide
import extensions.setVisible

import form.FormField

class TitleListView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val titleText by bindView<TextView>(R.id.title_list_text)
    private val divider by bindView<View>(R.id.title_list_divider)
    private val itemsGroup by bindView<ViewGroup>(R.id.title_list_items)
    private val textDataManager = TextDataManager()
    private val inflater = LayoutInflater.from(context)

    /**
     * mutableMapOf keeps insertion order, so iterating this map visits rows in the same order as
     * itemsGroup's children; replaceItem and setDividerHidden depend on that.
     */
    var views = mutableMapOf<FieldKey, ItemHolder>()
    /**
     * Receives text changes from EDIT rows, but only once itemsAdded is true.
     */
    var listener: ((name: TextDataModelName, value: String) -> Unit)? = null
    var checkListener: ((name: TextDataModelName, isTrue: Boolean) -> Unit)? = null
    var clickListener: ((name: TextDataModelName) -> Unit)? = null
    var checkBoxClickListener: CheckBoxClickListener? = null
    var spinnerItemsCreator: ((name: TextDataModelName) -> List<String>?)? = null
    var spinnerListenerCreator: ((name: TextDataModelName) -> FieldSpinnerListener?)? = null

    /**
     * Stays false while the first bindItems pass runs, so values written by holder.bind during
     * that pass are not reported to listener; after that it stays true.
     */
    private var itemsAdded = false

    /**
     * Builds a new map on every read, with the same keys as views.
     */
    val iconViews: Map<FieldKey, ImageView>
        get() {
            val map = mutableMapOf<FieldKey, ImageView>()
            views.forEach { (key, holder) ->
                map[key] = holder.iconView()
            }
            return map
        }

    val inputViews: Map<FieldKey, FormField>
        get() {
            val map = mutableMapOf<FieldKey, FormField>()
            views.forEach { (key, holder) ->
                map[key] = holder.inputView()
            }
            return map
        }

    // Инициализация view
    init {
        View.inflate(context, R.layout.custom_title_list, this)
    }

    // Применение дополнительных настроек к полям
    private fun applySetting(name: TextDataModelName, isTrue: Boolean) {
        // Called on every checkbox change, checked or not; only these four names have an effect,
        // and DELIVERY_FASTER goes to checkBoxClickListener instead of SettingsPref.
        when (name) {
            TextDataModelName.CUTLERY -> SettingsPref.setCutlery(isTrue)
            TextDataModelName.NOT_CALL_BACK -> SettingsPref.setNotCallBack(isTrue)
            TextDataModelName.CONTACTLESS_SERVICE -> SettingsPref.setContactlessService(isTrue)
            TextDataModelName.DELIVERY_FASTER -> checkBoxClickListener?.onCheckChanged(isTrue)
            else -> Unit
        }
    }

    private fun findOrCreateHolder(name: TextDataModelName, isUpdated: Boolean): ItemHolder {
        // The match is by modelName only, so a FieldKey whose other fields changed still finds the
        // old row; when isUpdated is true a new row is always inflated, which replaceItem relies
        // on.
        val existing = views.entries.firstOrNull { it.key.modelName == name }?.value
        return if (!isUpdated && existing != null) {
            existing
        } else {
            // Inflated without attaching, because the caller decides where the row is added.
            val itemView = inflater.inflate(R.layout.custom_title_list_item, itemsGroup, false)
            ItemHolder(itemView)
        }
    }

    private fun bindClick(view: TextInputView, item: FieldKey) {
        view.setClickListener { clickListener?.invoke(item.modelName) }
    }

    private fun bindEdit(view: TextInputView, item: FieldKey, parentView: View?) {
        val name = item.modelName
        parentView?.let { view.bindImeOptions(it) }
        // Устанавливаем тип автофилла
        view.setAutofillType(textDataManager.getAutoFillType(item))
        // Set max length
        if (item.maxCount == 0) {
            view.setMaxLength(Int.MAX_VALUE, false)
        } else {
            view.setMaxLength(item.maxCount, textDataManager.enableMaskTitle(name))
        }
        // Перехват изменения текста
        view.valueListener = {
            if (itemsAdded) {
                listener?.invoke(name, it)
            }
        }
    }

    private fun bindCheckbox(view: TextInputView, item: FieldKey) {
        // Начальное состояние checkbox
        view.setCheckbox(item.isCheckboxSelect)
        // Повторно выставляем checkbox с задержкой
        Handler(Looper.getMainLooper()).postDelayed({
            // Если отмечен checkbox по умолчанию
            if (item.isCheckboxSelect) {
                view.setCheckbox(true)
            }
        }, 100)

        // Событие на изменение checkbox
        view.setSelectListener {
            // checkListener hears only a change to checked, while applySetting sees both states.
            if (it) {
                checkListener?.invoke(item.modelName, it)
            }
            applySetting(item.modelName, it)
        }
    }

    private fun bindSpinner(
        view: TextInputView?,
        name: TextDataModelName,
        preventCallListeners: Boolean,
    ) {
        // When no view is passed, the existing row's input is used; if either creator is unset or
        // returns null the method returns early and the spinner keeps its current items.
        val currentView = view ?: views.entries.firstOrNull { it.key.modelName == name }?.value?.inputView()
        val items = spinnerItemsCreator?.invoke(name) ?: return
        val listener = spinnerListenerCreator?.invoke(name) ?: return
        currentView?.setItems(items, listener, preventCallListeners)
    }

    private fun bindItems(items: List<FieldKey>, parentView: View?) {
        // One item asking for transparency makes the whole group transparent; nothing here
        // restores the previous background.
        if (items.any { it.transparentBackground() }) {
            itemsGroup.setBackgroundColor(context.getColorCompat(R.color.transparent))
        }
        // Old children are removed and views is rebuilt from the new items only; holders for the
        // same modelName are reused by findOrCreateHolder.
        itemsGroup.removeAllViews()
        val newViews = mutableMapOf<FieldKey, ItemHolder>()
        items.forEach{ item ->
            val holder = createHolder(item, parentView)
            itemsGroup.addView(holder.itemView())
            newViews[item] = holder
        }
        views = newViews
        itemsAdded = true
    }

    private fun createHolder(
        item: FieldKey,
        parentView: View?,
        isUpdated: Boolean = false,
    ): ItemHolder {
        // Steps run in a fixed order: the view type is set first, then the edit input type, then
        // the per-type wiring, and only then holder.bind fills in the data.
        val holder = findOrCreateHolder(item.modelName, isUpdated)
        val view = holder.inputView()

        // Устанавливаем нужны тип вьюхи в зависимости от типа данных
        view.applyInputType(item.inputViewType)

        // Настройки EditText
        view.setInputTypeEdit(textDataManager.getInputType(item))

        // Настройки для каждого типа
        when (item.inputViewType) {
            InputViewType.TEXT -> Unit
            InputViewType.CLICK_NEW, InputViewType.CLICK -> bindClick(view, item)
            InputViewType.EDIT -> bindEdit(view, item, parentView)
            InputViewType.SPINNER -> bindSpinner(
                view,
                item.modelName,
                preventCallListeners = item.selectSpinnerFirstItem(),
            )
            InputViewType.CHECKBOX -> bindCheckbox(view, item)
            else -> Unit
        }

        // Установка данных
        holder.bind(item, textDataManager)

        // Активируем поле после отрисовки
        if (item.inputViewType == InputViewType.TEXT || InputTypeUtils.isEdit(item.inputViewType)) {
            // post delays activation until the view has been handled by the message queue, and
            // requestFocus = false keeps the row from taking focus.
            holder.inputView().post { holder.inputView().activate(requestFocus = false) }
        }

        return holder
    }

    // Публичные методы
    fun setInputPosition(position: Int, name: TextDataModelName) {
        inputViews.entries.firstOrNull { it.key.modelName == name }?.value?.selectItem(position, false)
    }

    fun setValue(name: TextDataModelName, value: String) {
        views.entries.firstOrNull { it.key.modelName == name }?.value?.setValue(value)
    }

    fun setItemVisible(visible: Boolean, modelName: TextDataModelName) {
        views.entries.firstOrNull { it.key.modelName == modelName }?.value?.itemView()?.setVisible(visible)
    }

    fun setItemEnabled(modelName: TextDataModelName, enable: Boolean) {
        views.entries.firstOrNull { it.key.modelName == modelName }?.value?.inputView()
            ?.setClickEnabled(enable)
    }

    fun setItemListener(fieldKey: FieldKey, listener: (() -> Unit)?) {
        views.entries.firstOrNull { it.key.modelName == fieldKey.modelName }?.value?.setItemListener(
            listener, 
        )
    }

    fun clearItemInput(item: FieldKey) {
        views.entries.firstOrNull { it.key.modelName == item.modelName }?.value?.clearInput()
    }

    fun refreshItem(item: FieldKey) {
        views.entries.firstOrNull { it.key.modelName == item.modelName }?.value?.bind(
            item,
            textDataManager,
        )
    }

    fun addViewAtIndexFromEnd(view: View, indexFromEnd: Int) {
        // The position is counted from the end: with 5 children, indexFromEnd 2 inserts at index
        // 3, 0 appends, and a value above childCount is ignored.
        val index = itemsGroup.childCount - indexFromEnd
        if (index >= 0) {
            itemsGroup.addView(view, index)
        }
    }

    fun setItemIcon(icon: Int, name: TextDataModelName) {
        iconViews.entries.firstOrNull { it.key.modelName == name }?.value?.setImageResource(icon)
    }

    fun isItemCheckedValue(name: TextDataModelName): Boolean {
        // The checked state is read as a string and must equal "true"; a missing row gives false.
        return views.entries.firstOrNull { it.key.modelName == name }?.value?.checkedValue() == "true"
    }

    fun getItemView(name: TextDataModelName): View? {
        return views.entries.firstOrNull { it.key.modelName == name }?.value?.itemView()
    }

    fun setDividerHidden(hidden: Boolean) {
        divider.setVisible(!hidden)
        // The last row in map order has its own divider shown or hidden together with the header
        // divider.
        views.entries.toTypedArray()[views.size - 1].value.divider().setVisible(!hidden)
    }

    fun updateTitle(
        title: String?,
        items: List<FieldKey>,
        parentView: View? = null,
    ) {
        if (title == null) {
            titleText.hide()
        } else {
            titleText.text = title
            titleText.setVisible()
        }
        // The header divider shows only when there are rows below it.
        divider.setVisible(items.isNotEmpty())
        bindItems(items, parentView)
    }

    fun replaceItem(item: FieldKey, parentView: View?) {
        val holder = createHolder(item, parentView, isUpdated = true)

        val newViews = mutableMapOf<FieldKey, ItemHolder>()
        // Map position is used as the child index: with rows A, B and C, replacing B removes child
        // 1 and inserts the new view at 1, and the map becomes A, new B, C under the new FieldKey.
        // If no row matches, the new holder is built but never added.
        views.entries.forEachIndexed { index, (key: FieldKey, existingHolder: ItemHolder) ->
            if (key.modelName == item.modelName) {
                itemsGroup.removeViewAt(index)
                newViews[item] = holder
                itemsGroup.addView(holder.itemView(), index)
            } else {
                newViews[key] = existingHolder
            }
        }

        views = newViews
    }

    fun setItemIconDrawable(name: TextDataModelName, drawable: Drawable?) {
        views.entries.firstOrNull { it.key.modelName == name }
            ?.value
            ?.let { holder ->
                holder.iconView().apply {
                    setImageDrawable(drawable)
                    // Clearing the color filter removes any tint, so the drawable shows its own
                    // colors.
                    colorFilter = null
                }
            }
    }

    /**
     * A fun interface, so callers can pass a lambda for the DELIVERY_FASTER checkbox callback.
     */
    fun interface CheckBoxClickListener {
        fun onCheckChanged(isTrue: Boolean)
    }
}
