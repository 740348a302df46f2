package v5

import w5.PendingCommand

/** Turns navigation calls into commands for the navigator; [NavigatorHolder] keeps them while none is set. */
class Router internal constructor(private val holder: NavigatorHolder) {

    /** Opens [screen] on top of the current one, or as the only screen when [clearContainer]. */
    fun navigateTo(screen: Screen, clearContainer: Boolean) {
        // REPLACE drops every open screen and makes this one the root. ADD puts it on the stack.
        val type = if (clearContainer) PendingCommand.Type.REPLACE else PendingCommand.Type.ADD
        holder.send(PendingCommand(type, screen))
    }

    /** Closes the screen on top. */
    fun back() = holder.send(PendingCommand(PendingCommand.Type.BACK))

    /** Closes the activity. */
    fun finish() = holder.send(PendingCommand(PendingCommand.Type.FINISH))
}
