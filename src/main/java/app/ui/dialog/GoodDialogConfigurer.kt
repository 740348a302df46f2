/*
 * Acts as a reusable setup function that calls addButton on whatever dialog builder it receives.
 */
package app.ui.dialog

import v1.DialogBuilder
import v1.addButton

object GoodDialogConfigurer : (DialogBuilder) -> Unit {
  override fun invoke(builder: DialogBuilder) {
    // The listener is read from GoodDialogCallback.instance each time this runs.
    builder.addButton(com.NorneNo.Spb1000Obedov.R.string.general_good, listener = GoodDialogCallback.instance)
  }
}
