/*
 * Every method here passes its arguments on to a Context extension from p1 (showDialog,
 * showMessageDialog or createAlertDialog). Where a method adds buttons itself, DialogBuilder
 * places them in the order added: the first on the positive place, the second on the negative.
 */
package utils

import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.NorneNo.Spb1000Obedov.R
import p1.ResourceStrings
import p1.createAlertDialog
import p1.showDialog
import p1.showMessageDialog
import v1.DialogBuilder
import v1.addButton
import v1.addCancelButton

/**
 * The dialog launchers in the static form, and the app's fixed dialogs.
 */
object DialogUtils {

    fun showDialog(context: Context, message: String?, cancelable: Boolean = true, builder: DialogBuilder.() -> Unit) =
        context.showDialog(message, cancelable, builder)

    /**
     * The message resource is turned into text through ResourceStrings before it reaches
     * showDialog.
     */
    fun showResDialog(context: Context, @StringRes message: Int, cancelable: Boolean = true, builder: DialogBuilder.() -> Unit) =
        context.showDialog(ResourceStrings.getString(message), cancelable, builder)

    /**
     * Asks [message]; "OK" runs [action], "Cancel" only closes.
     */
    fun showDialog(context: Context, @StringRes message: Int, action: () -> Unit) = context.showDialog(message) {
        // Added first, so "OK" takes the positive place and Cancel the negative one.
        addButton(R.string.general_good, listener = action)
        addCancelButton()
    }

    fun showMessageDialog(context: Context, @StringRes message: Int, cancelable: Boolean, action: () -> Unit) =
        context.showMessageDialog(message, cancelable, action)

    /**
     * Passes false for cancelable and an action that does nothing.
     */
    fun showNotWorkingDialog(context: Context) = showMessageDialog(context, R.string.error_shop_closed, false) {}

    /**
     * Unlike createDatePickerDialog, this dialog is shown before it is returned, so the caller
     * gets one already on screen.
     */
    fun showInputDialog(context: Context, title: String, editText: EditText, builder: DialogBuilder.() -> Unit): AlertDialog =
        context.createAlertDialog(view = editText, title = title, builder = builder).apply { show() }

    /**
     * Built, not shown: "OK" runs [onPicked] after the user has set the date on [dateTimePicker].
     */
    fun createDatePickerDialog(context: Context, title: String, dateTimePicker: View, onPicked: () -> Unit): AlertDialog =
        context.createAlertDialog(view = dateTimePicker, title = title) {
            // Added first, so "OK" takes the positive place and Cancel the negative one.
            addButton(R.string.general_good, listener = onPicked)
            addCancelButton()
        }
}
