package fields

import com.norneno.data.dto.textdata.TextDataModelName
import input.InputViewType

/**
 * A form row built in code: an input titled [hint] (required unless told otherwise), or, with the
 * second constructor, a row that shows [text].
 */
class FieldModel(
    clientType: TextDataModelName,
    val hint: String,
    val isHiddenView: Boolean = false,
    inputType: InputViewType = InputViewType.EDIT,
    private val required: Boolean = true
) : FieldKey {

    override val modelName = clientType
    override val inputViewType = inputType
    /**
     * The title follows hint.
     */
    override val title get() = hint
    /**
     * A var, so callers can change the value after construction.
     */
    override var value: String? = null

    /** The phone format of a phone field; the field then types through its mask. */
    var phoneFormatId: String? = null

    /**
     * A display row: never hidden, not required, TEXT unless told otherwise, and its value preset.
     */
    constructor(nameRequest: TextDataModelName, itemTitle: String, text: String?, inputType: InputViewType = InputViewType.TEXT) :
        this(nameRequest, itemTitle, false, inputType, false) {
        value = text
    }

    override fun requiredModel() = required
}
