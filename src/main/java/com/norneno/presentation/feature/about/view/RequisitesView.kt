/*
 * Shows a requisite as a name and value pair on a rounded shadow card. The two text views are
 * found by ID, but this class has no member that writes to them, so they show whatever the
 * inflated layout provides.
 */
package com.norneno.presentation.feature.about.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.shadowRoundedView.ShadowRoundedView

import extensions.bindView

class RequisitesView @JvmOverloads constructor(context: Context,
                                               attrs: AttributeSet? = null,
                                               defStyleAttr: Int = 0
) : ShadowRoundedView(context, attrs, defStyleAttr) {
    private val requisiteName by bindView<TextView>(R.id.requisite_name)
    private val requisiteValue by bindView<TextView>(R.id.requisite_value)
}
