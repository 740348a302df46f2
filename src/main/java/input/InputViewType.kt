package input

/**
 * How a form field shows and takes its value.
 */
enum class InputViewType {
    EDIT, SPINNER, TEXT, CLICK, CLICK_NEW, CHECKBOX
}

/**
 * A null type counts as neither clickable nor edit.
 */
object InputTypeUtils {

    /**
     * The clickable types, which show an icon (an arrow) at the end.
     */
    fun hasIcon(type: InputViewType?): Boolean = type == InputViewType.CLICK || type == InputViewType.CLICK_NEW

    fun isEdit(type: InputViewType): Boolean = type == InputViewType.EDIT
}

interface FieldSpinnerListener {
    fun onSelect(selectItem: String?, selectPosition: Int)
}

/**
 * A spinner listener that only needs the chosen position.
 */
interface SpinnerListener : FieldSpinnerListener {
    /**
     * Implementers give only onSelected; the item's text is dropped.
     */
    fun onSelected(position: Int)

    override fun onSelect(selectItem: String?, selectPosition: Int) = onSelected(selectPosition)
}
