package com.norneno.data.dto.history

import com.norneno.data.dto.textdata.TextDataModelName

/** A row of an order's summary: its field, label and value. */
data class OrderTitleModel(val model: TextDataModelName, val title: String, val value: String)
