package com.norneno.data.dto.vacancies

/** A job the shop offers. */
class Vacancy(
    val name: String? = null,
    val count: Int? = null,
    val salary: String? = null,
    val description: String? = null,
    val cause: String? = null,
    val requirements: String? = null,
    val duties: String? = null,
    val conditions: String? = null
)
