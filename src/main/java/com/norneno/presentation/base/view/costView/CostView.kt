package com.norneno.presentation.base.view.costView

/**
 * A view that shows a cost; it keeps the last cost in its cost tag, where animations start from.
 */
interface CostView {
    fun getCostTag(): Any?
    fun setCostTag(tag: Any?)

    /**
     * By default only the tag is set; a view must override this to show the cost.
     */
    fun setCost(cost: Double) = setCostTag(cost)

    /**
     * Ints go through the Double overload.
     */
    fun setCost(cost: Int) = setCost(cost.toDouble())

    /** [oldValue]: the cost shown before, when known. */
    fun updateCost(newCost: Double, oldValue: Int? = null) = setCostTag(newCost)
}
