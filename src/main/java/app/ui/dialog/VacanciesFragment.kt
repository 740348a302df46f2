package app.ui.dialog

import androidx.fragment.app.Fragment

/** The vacancies screen. */
class VacanciesFragment : Fragment()
