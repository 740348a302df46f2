package fields

import android.view.View
import android.widget.ImageView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.pref.LocationPref
import com.norneno.domain.managers.TextDataManager
import com.norneno.domain.utility.PhoneFormatUtils
import com.norneno.presentation.base.view.inputView.TextInputView
import extensions.setVisible
import q5.PhoneMask

/**
 * A TitleListView row (custom_title_list_item): icon, input and divider.
 */
class ItemHolder(private val itemView: View) {

    private var listener: (() -> Unit)? = null

    fun itemView(): View = itemView

    fun iconView(): ImageView = itemView.findViewById(R.id.title_list_item_icon)

    fun inputView(): TextInputView = itemView.findViewById(R.id.title_list_item_text)

    fun divider(): View = itemView.findViewById(R.id.title_list_item_divider)

    /**
     * Shows the row's title, icon and first value; a phone field types through its country's
     * mask when the region asks for masks.
     */
    fun bind(item: FieldKey, manager: TextDataManager) {
        val input = inputView()
        input.setTitleHint(item.title.orEmpty())
        input.setRequired(item.requiredModel())
        val icon = manager.getIcon(item.modelName)
        iconView().setImageResource(icon)
        // An icon id of 0 means no icon, so the icon view is hidden.
        iconView().setVisible(icon != 0)
        if (item is FieldModel) {
            // Only a FieldModel can hide its row or set a phone format. Other keys leave both as
            // they are.
            itemView.setVisible(!item.isHiddenView)
            setPhoneFormat(item.phoneFormatId)
        }
        // A null value keeps whatever the input already holds.
        item.value?.let { input.setValue(it) }
    }

    /** The row types through the mask of the phone format [id] when the region asks for masks. */
    fun setPhoneFormat(id: String?) {
        val input = inputView()
        val mask = PhoneFormatUtils.getPhoneFormatById(id)?.mask
        // The mask is attached only once. A later call with another format keeps the first mask.
        if (mask != null && LocationPref.isEnablePhoneMask() && input.phoneWatcher == null) {
            input.phoneWatcher = PhoneMask(input.editView, mask)
        }
    }

    fun setValue(value: String) = inputView().setValue(value)

    /**
     * [listener] runs on a tap on the row.
     */
    fun setItemListener(listener: (() -> Unit)?) {
        this.listener = listener
        // The listener is read at tap time, so a new one takes effect without a new click
        // listener. With null, a tap does nothing.
        itemView.setOnClickListener { this.listener?.invoke() }
    }

    fun clearInput() = inputView().clear()

    /** A checkbox's state as text, "true" or "false". */
    fun checkedValue(): String? = inputView().getTextValue()
}
