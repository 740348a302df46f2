package com.norneno.data.dto.vacancies

/** How the client card shows the client's code. */
enum class ClientCardType { QR_CODE, BAR_CODE }
