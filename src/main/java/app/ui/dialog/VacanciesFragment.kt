/*
 * Asks the activity's controller for the vacancies. On success it adds one TitleListView per
 * vacancy to vacancies_list, and each view lists that vacancy's filled fields under their hint
 * labels.
 */
package app.ui.dialog

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.dto.vacancies.Vacancy
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.GetVacanciesCommand
import com.norneno.presentation.base.view.titlelist.TitleListView
import com.norneno.presentation.feature.main.activity.MainActivity
import fields.FieldModel
import p1.ResourceStrings

/** The vacancies screen: each job the chain offers as a list of its filled fields. */
class VacanciesFragment : Fragment(R.layout.fragment_vacancies) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val callback = ErrorLoadCallback<List<Vacancy>>()
        callback.setOnSuccess { vacancies ->
            val list = getView()?.findViewById<ViewGroup>(R.id.vacancies_list) ?: return@setOnSuccess
            // Each vacancy gets its own view, in the order the server sent them.
            vacancies.forEach { vacancy -> list.addView(TitleListView(requireContext()).apply { updateTitle(null, rows(vacancy)) }) }
        }
        (requireActivity() as MainActivity).controller().execute(GetVacanciesCommand(), callback)
    }

    /**
     * The order of the pairs is the order of the rows. Only null or empty values are dropped: a
     * vacancy with only a name and a salary gives two rows. Each label is the string at its name's
     * hintResId.
     */
    private fun rows(vacancy: Vacancy) = listOf(
        TextDataModelName.VACANCY_NAME to vacancy.name,
        TextDataModelName.VACANCY_COUNT to vacancy.count?.toString(),
        TextDataModelName.VACANCY_SALARY to vacancy.salary,
        TextDataModelName.VACANCY_DESCRIPTION to vacancy.description,
        TextDataModelName.VACANCY_CAUSE to vacancy.cause,
        TextDataModelName.VACANCY_REQUIREMENTS to vacancy.requirements,
        TextDataModelName.VACANCY_DUTIES to vacancy.duties,
        TextDataModelName.VACANCY_CONDITIONS to vacancy.conditions
    ).filter { !it.second.isNullOrEmpty() }.map { (name, value) -> FieldModel(name, ResourceStrings.getString(name.hintResId), value) }
}
