package com.norneno.data.dto.payment

/** An online payment awaited, or made. */
enum class PaymentStatus { WAITING_FOR_PAYMENT, YES }
