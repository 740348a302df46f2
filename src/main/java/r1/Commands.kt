package r1

import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.Command
import com.norneno.presentation.feature.main.activity.MainActivity

/**
 * Runs [command] with the current activity's controller: [onSuccess] gets its result; a failure goes
 * to [onError], and to the error processor, which shows the errors it knows.
 */
fun <T> runCommand(command: Command<T>, onError: (Throwable) -> Unit = {}, onSuccess: (T?) -> Unit) {
    val callback = ErrorLoadCallback<T>()
    // The result may be null.
    callback.onSuccess = onSuccess
    callback.onError = onError
    // With no current activity the command never runs and neither callback is called.
    MainActivity.getCurrent()?.controller()?.execute(command, callback)
}
