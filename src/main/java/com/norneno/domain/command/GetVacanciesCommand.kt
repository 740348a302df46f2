/*
 * Fetches the vacancy list for the chosen chain and branch.
 */
package com.norneno.domain.command

import com.google.gson.reflect.TypeToken
import com.norneno.data.dto.vacancies.Vacancy
import com.norneno.data.ws.response.BaseResponse

/** The jobs the chain offers. */
class GetVacanciesCommand : Command<List<Vacancy>>("vacancies", object : TypeToken<BaseResponse<List<Vacancy>>>() {}.type) {
    override fun params() = location()

    // Null data turns into an empty list; the cast to the list type is unchecked.
    @Suppress("UNCHECKED_CAST")
    override fun result(reply: BaseResponse<*>) = reply.data as List<Vacancy>? ?: emptyList()
}
