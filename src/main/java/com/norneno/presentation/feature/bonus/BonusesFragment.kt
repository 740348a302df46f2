/*
 * Connects a BonusView to ClientBonusesCommand. The first-page request passes a null cursor and
 * replaces the list, while the more-items request passes the last shown bonus id and appends the
 * new page. The first load hides the progress and refreshes the empty state whether it succeeds or
 * fails. A failed further page gets no error handler here.
 */
package com.norneno.presentation.feature.bonus

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.NorneNo.Spb1000Obedov.R
import com.norneno.domain.command.ClientBonusesCommand
import contract.BonusView
import r1.runCommand

/** The client's bonus history (BonusViewImpl), a page at a time. */
class BonusesFragment : Fragment(R.layout.fragment_bonuses) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val bonuses = view as BonusView
        bonuses.setFirstItemsRequest { _, showProgress, _, _ ->
            if (showProgress) bonuses.showProgress()
            // A null id asks for the first page, and a failure still runs loaded() so the progress
            // never stays on screen.
            runCommand(ClientBonusesCommand(null), onError = { loaded(bonuses) }) {
                bonuses.showFirstPage(it)
                loaded(bonuses)
            }
        }
        bonuses.setMoreItemsRequest { _, lastBonusId -> runCommand(ClientBonusesCommand(lastBonusId)) { bonuses.appendPage(it) } }
        bonuses.loadBonuses(bonuses.isListEmpty(), true, false)
    }

    private fun loaded(bonuses: BonusView) {
        bonuses.hideProgress()
        bonuses.updateEmptyState()
    }
}
