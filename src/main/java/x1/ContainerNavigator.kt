package x1

import androidx.annotation.IdRes
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import w5.PendingCommand

/**
 * Applies navigation commands to the fragment container [containerId] of [activity]. [screenStack] is the
 * stack of open screens: the REPLACE that set the root, then one ADD for each screen opened on top.
 */
class ContainerNavigator(private val activity: FragmentActivity, @IdRes private val containerId: Int) {

    private val stack = mutableListOf<PendingCommand>()
    /**
     * A read-only view of the live stack, which changes as commands are applied.
     */
    val screenStack: List<PendingCommand> get() = stack

    fun apply(command: PendingCommand) {
        val fragments = activity.supportFragmentManager
        when (command.type) {
            PendingCommand.Type.ADD -> {
                // ADD requires a screen, or !! throws. Its back stack entry is what BACK pops
                // later.
                fragments.beginTransaction().replace(containerId, command.screen!!.createFragment())
                    .addToBackStack(null).commit()
                stack.add(command)
            }
            PendingCommand.Type.REPLACE -> {
                // Pops every back stack entry, so nothing remains under the new root.
                fragments.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                fragments.beginTransaction().replace(containerId, command.screen!!.createFragment()).commit()
                // Afterwards only the new root is kept.
                stack.clear()
                stack.add(command)
            }
            // The root screen has no fragment back stack entry: popping it leaves the stack empty and the screen shown.
            PendingCommand.Type.BACK -> if (stack.removeLastOrNull()?.type == PendingCommand.Type.ADD) {
                fragments.popBackStack()
            }
            // Finishing leaves the stack as it is.
            PendingCommand.Type.FINISH -> activity.finish()
        }
    }
}
