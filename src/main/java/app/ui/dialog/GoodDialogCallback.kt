package app.ui.dialog

/**
 * The "OK" button's action for dialogs that only need acknowledging: closing is all it does.
 */
class GoodDialogCallback private constructor() : () -> Unit {

    override fun invoke() = Unit

    companion object {
        /**
         * One shared instance, which Java callers read as a field.
         */
        @JvmField
        val instance = GoodDialogCallback()
    }
}
