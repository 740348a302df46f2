package v1

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.NorneNo.Spb1000Obedov.R
import p1.ResourceStrings

/**
 * Collects a dialog's texts, view and buttons and builds one AlertDialog from them. The buttons
 * take the dialog's positive, negative and neutral places in the order they were added.
 */
class DialogBuilder(private val context: Context) {

    var title: CharSequence? = null
    var message: CharSequence? = null
    var view: View? = null
    var cancelable = true
    internal var dismissListener: ((DialogInterface) -> Unit)? = null
    /**
     * Only the first three buttons reach the dialog.
     */
    internal val buttons = mutableListOf<Button>()

    /**
     * tag is set on the button view. dismissOnClick says whether a click also closes the dialog.
     */
    internal class Button(
        val text: CharSequence,
        val tag: String?,
        val dismissOnClick: Boolean,
        val listener: () -> Unit
    )

    fun build(): AlertDialog {
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setView(view)
            .setCancelable(cancelable)
            .create()
        // Buttons past the three places are dropped without notice.
        val shown = buttons.take(PLACES.size)
        // A place only gets a button when it is given a text, so an empty placeholder listener is
        // set here.
        shown.forEachIndexed { index, button -> dialog.setButton(PLACES[index], button.text) { _, _ -> } }
        // Created now, so that the buttons exist: their own click listeners replace the dialog's,
        // which would always dismiss it.
        dialog.create()
        shown.forEachIndexed { index, button ->
            dialog.getButton(PLACES[index]).apply {
                // The tag lets callers find the button in the dialog.
                tag = button.tag
                setOnClickListener {
                    // The listener runs first. When dismissOnClick is false, the dialog stays
                    // open.
                    button.listener()
                    if (button.dismissOnClick) dialog.dismiss()
                }
            }
        }
        // Without a dismiss listener, none is set.
        dismissListener?.let { listener -> dialog.setOnDismissListener { listener(it) } }
        return dialog
    }

    private companion object {
        val PLACES = intArrayOf(
            DialogInterface.BUTTON_POSITIVE,
            DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL
        )
    }
}

fun DialogBuilder.addButton(text: String, tag: String? = null, dismissOnClick: Boolean = true, listener: () -> Unit) {
    // The order of adding decides the place: first positive, then negative, then neutral.
    buttons += DialogBuilder.Button(text, tag, dismissOnClick, listener)
}

/**
 * The resource form sets no tag.
 */
fun DialogBuilder.addButton(@StringRes text: Int, dismissOnClick: Boolean = true, listener: () -> Unit) =
    addButton(ResourceStrings.getString(text), dismissOnClick = dismissOnClick, listener = listener)

/**
 * A button with the general "OK" text.
 */
fun DialogBuilder.addAction(listener: () -> Unit) = addButton(R.string.general_good, listener = listener)

/**
 * By default Cancel only closes the dialog.
 */
fun DialogBuilder.addCancelButton(listener: () -> Unit = {}) = addButton(R.string.general_cancel, listener = listener)

fun DialogBuilder.setOnDismissListener(listener: (DialogInterface) -> Unit) {
    dismissListener = listener
}

/**
 * [addButton] in the static form.
 */
object DialogHelper {
    fun addButton(builder: DialogBuilder, @StringRes text: Int, dismissOnClick: Boolean = true, listener: () -> Unit) =
        builder.addButton(text, dismissOnClick, listener)
}
