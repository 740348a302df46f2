package com.norneno.data.dto

/** A form field as the server describes it: its name, whether it is required, its length and type. */
data class TextData(
    val name: String = "",
    val required: Boolean = false,
    val length: Int = 0,
    val type: TextDataType? = null,
    val value: String? = null
)
