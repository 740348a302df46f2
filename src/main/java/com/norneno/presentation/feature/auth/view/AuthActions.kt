package com.norneno.presentation.feature.auth.view

import com.norneno.data.dto.Gender
import com.norneno.data.dto.textdata.TextDataModelName
import input.FieldSpinnerListener
import p1.ResourceStrings
import v1.DialogBuilder
import v1.addAction
import v1.addCancelButton

/** The birthday dialog's buttons: OK puts the wheel's date into the form and the registration. */
internal class BirthdayDialogAction(private val view: AuthViewImpl) : (DialogBuilder) -> Unit {

    override fun invoke(builder: DialogBuilder) {
        builder.addAction {
            val date = view.wheelPicker.getDate()
            // The form field takes the date in the server's format, the DTO the picked date
            // itself; a null authDto changes only the field.
            view.titleList?.setValue(TextDataModelName.CLIENT_BIRTHDAY, view.wheelPicker.formatServerDate(date))
            view.authDto?.birthday = date
        }
        builder.addCancelButton()
    }
}

/** The gender chosen in the registration form (the items are Gender.values(), in order). */
internal class GenderSpinnerListener(private val view: AuthViewImpl) : FieldSpinnerListener {

    override fun onSelect(selectItem: String?, selectPosition: Int) {
        // The position indexes Gender.values(), so the spinner's items must stay in the enum's
        // order; a position outside it throws.
        view.authDto?.gender = Gender.values()[selectPosition]
    }
}

/** A code of the wrong length: OK only closes the dialog. */
internal object PinLengthErrorAction : (DialogBuilder) -> Unit {
    override fun invoke(builder: DialogBuilder) = builder.addAction {}
}

/** Too early for another code: OK only closes the dialog. */
internal object TimerWaitAction : (DialogBuilder) -> Unit {
    override fun invoke(builder: DialogBuilder) = builder.addAction {}
}

/** The toolbar's back: the screen before. */
internal object NavigationClickAction : () -> Unit {
    override fun invoke() = ResourceStrings.getRouter().back()
}
