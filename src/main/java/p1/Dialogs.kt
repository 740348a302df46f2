package p1

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.NorneNo.Spb1000Obedov.R
import v1.DialogBuilder
import v1.addButton

/**
 * Builds (does not show) a dialog from the texts and [view]; [builder] adds its buttons.
 */
fun Context.createAlertDialog(
    message: String? = null,
    view: View? = null,
    title: String? = null,
    cancelable: Boolean = true,
    builder: DialogBuilder.() -> Unit
): AlertDialog = DialogBuilder(this).apply {
    // Texts and view are set before builder runs, so builder can still override them.
    this.title = title
    this.message = message
    this.view = view
    this.cancelable = cancelable
    builder()
}.build()

/**
 * Shows [message] in a dialog with the buttons that [builder] adds.
 */
fun Context.showDialog(message: String?, cancelable: Boolean = true, builder: DialogBuilder.() -> Unit): AlertDialog =
    createAlertDialog(message, cancelable = cancelable, builder = builder).apply { show() }

/**
 * The text goes through ResourceStrings, so the server's translation wins over the resource.
 */
fun Context.showDialog(@StringRes message: Int, dialogHandler: DialogBuilder.() -> Unit): AlertDialog =
    showDialog(ResourceStrings.getString(message), builder = dialogHandler)

/**
 * Shows [message] with [title] above it.
 */
fun Context.showTextDialog(@StringRes message: Int, title: String?, builder: DialogBuilder.() -> Unit): AlertDialog =
    createAlertDialog(ResourceStrings.getString(message), title = title, builder = builder).apply { show() }

/**
 * Shows [message] with one "OK" button, which runs [onOk].
 */
fun Context.showMessageDialog(
    @StringRes message: Int,
    cancelable: Boolean = true,
    onOk: () -> Unit
): AlertDialog = showDialog(ResourceStrings.getString(message), cancelable) {
    addButton(R.string.general_good, listener = onOk)
}
