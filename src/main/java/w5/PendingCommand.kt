package w5

import v5.Screen

/** A navigation command; ADD and REPLACE (a new root) stay in the navigator's stack while their screen is open. */
class PendingCommand(val type: Type, val screen: Screen? = null) {

    /**
     * ADD and REPLACE must carry a screen. BACK and FINISH need none.
     */
    enum class Type { ADD, REPLACE, BACK, FINISH }
}
