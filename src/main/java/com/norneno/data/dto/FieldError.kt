package com.norneno.data.dto

/** The server's complaint about the client fields of a form (error code 7), one message per field. */
data class FieldError(val name: String? = null, val dateOfBirth: String? = null)
