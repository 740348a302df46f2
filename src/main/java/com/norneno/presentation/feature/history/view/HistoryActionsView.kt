/*
 * Row view for one order action in the history details screen, showing the action's date and its
 * normalized status name with an icon through two IconDateTextView children from the layout.
 * HistoryDetailsViewImpl inflates one row per action and fills it through bindAction.
 */
package com.norneno.presentation.feature.history.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.history.OrderAction
import com.norneno.data.pref.LocationPref
import com.norneno.domain.managers.StatusOrderManager
import com.norneno.domain.utility.NorneNoDateFormat
import com.norneno.presentation.base.view.IconDateTextView
import java.text.SimpleDateFormat
import java.util.Locale
import extensions.bindView

class HistoryActionsView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defaultStyle: Int = 0
) : LinearLayout(context, attributeSet, defaultStyle) {

    private val dateTextView: IconDateTextView by bindView(R.id.history_details_action_date)
    private val actionTextView: IconDateTextView by bindView(R.id.history_details_action)

    private val dateFormat: SimpleDateFormat = NorneNoDateFormat(
        LocationPref.getDateTimeFormat(),
        Locale.getDefault()
    )

    /**
     * The caller picks the icon, and it goes only on the status line. The date line is filled from
     * the raw action date, so its formatting is left to IconDateTextView.
     */
    fun bindAction(action: OrderAction, icon: Int) {
        dateTextView.setDate(action.date)
        actionTextView.setText(StatusOrderManager.normalizeName(action.status))
        actionTextView.setIcon(icon)
    }
}
