package com.norneno.data.dto.personal

import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.TextDataType
import com.norneno.data.dto.textdata.TextDataModelName
import fields.FieldKey
import input.InputViewType

/**
 * A form row made from a server field of the [group]: its [title], the text it shows at first
 * ([hint], such as the chosen district), its length limit and value type.
 */
data class PersonalInfoModel(
    override val modelName: TextDataModelName,
    val group: PersonalFields,
    val required: Boolean,
    val length: Int,
    override val title: String,
    val hint: String,
    val type: InputViewType,
    val dataType: TextDataType?
) : FieldKey {
    override val inputViewType get() = type
    /**
     * An empty hint gives null, so the field starts with no value.
     */
    override val value get() = hint.takeIf { it.isNotEmpty() }
    override val maxCount get() = length
    /**
     * Null when the server gave no data type for the field.
     */
    override fun textDataType() = dataType
    override fun requiredModel() = required
}
