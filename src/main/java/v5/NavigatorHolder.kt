package v5

import w5.PendingCommand
import x1.ContainerNavigator

/** Hands the router's commands to the navigator that is set, and keeps them in order while none is. */
class NavigatorHolder internal constructor() {

    private var navigator: ContainerNavigator? = null
    private val waiting = mutableListOf<PendingCommand>()

    fun setNavigator(navigator: ContainerNavigator) {
        this.navigator = navigator
        // waiting is emptied before the replay. Commands sent from then on go straight to the
        // navigator.
        val commands = waiting.toList()
        waiting.clear()
        commands.forEach(navigator::apply)
    }

    fun removeNavigator() {
        // From here on, commands wait until a navigator is set again.
        navigator = null
    }

    internal fun send(command: PendingCommand) {
        // Without a navigator the command is kept, in order, until setNavigator.
        navigator?.apply(command) ?: waiting.add(command)
    }
}
