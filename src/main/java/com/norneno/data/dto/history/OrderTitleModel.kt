package com.norneno.data.dto.history

import com.norneno.data.dto.textdata.TextDataModelName
import fields.FieldKey
import input.InputViewType

/** A row of an order's summary: its field, label and value, shown as a text row. */
data class OrderTitleModel(val model: TextDataModelName, override val title: String, override val value: String) : FieldKey {
    /**
     * The field name serves as the key; every summary row is a plain text row.
     */
    override val modelName get() = model
    override val inputViewType get() = InputViewType.TEXT
}
