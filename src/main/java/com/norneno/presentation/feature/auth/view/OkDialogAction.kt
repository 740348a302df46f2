/*
 * Dialog action that adds a single "good" button, whose listener does nothing.
 */
package com.norneno.presentation.feature.auth.view

import com.NorneNo.Spb1000Obedov.R
import v1.DialogBuilder
import v1.addButton

internal object OkDialogAction : (DialogBuilder) -> Unit {

    override fun invoke(builder: DialogBuilder) {
        builder.addButton(R.string.general_good, listener = {})
    }
}
