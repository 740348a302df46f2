package fields

import com.norneno.data.dto.TextDataType
import com.norneno.data.dto.textdata.TextDataModelName
import input.InputViewType

/**
 * One row of a form: which field it is, how it takes its value, and its title and first value.
 */
interface FieldKey {
    val modelName: TextDataModelName
    val inputViewType: InputViewType
    /**
     * ItemHolder shows a null title as empty and leaves the input untouched for a null value.
     */
    val title: String? get() = null
    val value: String? get() = null
    /** The longest text the field takes; 0 for no limit. */
    val maxCount: Int get() = 0
    val isCheckboxSelect: Boolean get() = false
    fun transparentBackground(): Boolean = false
    fun selectSpinnerFirstItem(): Boolean = false
    fun textDataType(): TextDataType? = null
    fun requiredModel(): Boolean = false
}
