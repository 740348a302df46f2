package com.norneno.data.dto.locations

/** A country's phone number format: [regular] the pattern a number must match. */
data class PhoneFormat(val id: String? = null, val mask: String? = null, val regular: String? = null)
