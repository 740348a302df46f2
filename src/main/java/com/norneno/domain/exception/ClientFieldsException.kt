package com.norneno.domain.exception

import com.norneno.data.dto.FieldError

/** Server code 7: the client's fields that the server refused, by field. */
class ClientFieldsException(val fieldError: FieldError?) : Exception()
