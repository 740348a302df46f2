/*
 * Both show overloads build the same modal ListPopupWindow anchored to the field, labelled through
 * the mapper. The current item is checked, and a tap closes the popup and reports the item.
 */
package utils

import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.widget.ListPopupWindow

/**
 * Lets the user pick one value from a list that drops down from a view.
 */
object ParameterSelector {

    fun <T> show(baseField: View, items: List<T>, selectItem: T?, mapper: (T) -> String, selectListener: (T) -> Unit) =
        popup(baseField, items, selectItem, mapper) { item, _ -> selectListener(item) }

    /**
     * The String overload's callback also gets the tapped item's position.
     */
    fun show(baseField: View, items: List<String>, selectItem: String, callback: (String, Int) -> Unit) =
        popup(baseField, items, selectItem, { it }, callback)

    private fun <T> popup(anchor: View, items: List<T>, selected: T?, mapper: (T) -> String, onSelect: (T, Int) -> Unit) {
        val popup = ListPopupWindow(anchor.context)
        popup.anchorView = anchor
        popup.setAdapter(ArrayAdapter(anchor.context, android.R.layout.simple_list_item_single_choice, items.map(mapper)))
        popup.isModal = true
        popup.setOnItemClickListener { _, _, position, _ ->
            popup.dismiss()
            onSelect(items[position], position)
        }
        popup.show()
        // The list view is only read after show(). indexOf gives -1 when selected is null or not
        // in items.
        popup.listView?.let { list ->
            list.choiceMode = android.widget.AbsListView.CHOICE_MODE_SINGLE
            list.setItemChecked(items.indexOf(selected), true)
        }
    }
}
