/*
 * Deserialises the Food from the arguments once, applies ModifiersManager's one-of-one required
 * defaults to each parameter and picks the chosen parameter. refresh() flattens that parameter
 * into rows for RowsAdapter and updates the button's total. The card and the modifier views call
 * back into refresh() or the total, while add and remove clicks go to ModifiersManager. Adding to
 * the basket checks the groups first, copies the count, adds the food to MainActivity's basket and
 * goes back.
 */
package com.norneno.presentation.feature.modifiers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.google.gson.Gson
import com.norneno.data.dto.foods.CategoryModifiers
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.Macros
import com.norneno.data.dto.foods.Modifier
import com.norneno.data.dto.foods.SelectType
import com.norneno.domain.managers.ModifiersManager
import com.norneno.presentation.feature.main.activity.MainActivity
import com.norneno.presentation.feature.menu.view.BasketButtonView
import com.norneno.presentation.feature.menu.view.FoodItemView
import com.norneno.presentation.feature.modifiers.view.HeaderMacrosView
import com.norneno.presentation.feature.modifiers.view.BaseModifierItemView
import com.norneno.presentation.feature.modifiers.view.TypeOneModifierItemView
import p1.ResourceStrings
import p1.createAlertDialog
import p1.showDialog
import v1.addAction

/**
 * The food's options: its card (parameter and count), then its modifier groups, each row as the
 * group's select type asks; the button adds the food with the chosen modifiers to the basket.
 */
class ModifiersFragment : Fragment(), BaseModifierItemView.ModifierListener {

    /**
     * Lives as long as the fragment, not its view, so the chosen modifiers survive a rebuilt view.
     */
    private lateinit var food: Food
    private lateinit var addButton: BasketButtonView
    private val adapter = RowsAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_modifiers, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only the first view creation reads the arguments; later ones keep the user's choices.
        if (!::food.isInitialized) {
            food = Gson().fromJson(requireArguments().getString(FOOD), Food::class.java)
            food.parameters?.forEach { ModifiersManager.applyOneOneRequiredModifiers(it.categoryModifiers) }
            // Throws if the food has no parameters or none matches chosenParameterId.
            food.chosenParameter = food.parameters!!.first { it.parameterId == food.chosenParameterId }
        }
        view.findViewById<RecyclerView>(R.id.modifiers_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ModifiersFragment.adapter
        }
        addButton = view.findViewById(R.id.modifiers_add_button)
        addButton.setOnClickListener { addToBasket() }
        refresh()
    }

    private fun refresh() {
        // A group "Sauce" with two modifiers gives the rows [food, "Sauce", (group, m1), (group,
        // m2)]. Null modifiers are dropped.
        adapter.rows = listOf<Any>(food) + food.chosenParameter.categoryModifiers.flatMap { group ->
            listOf(group.name) + group.modifiers.orEmpty().filterNotNull().map { group to it }
        }
        // Reads the chosen parameter's current price, so it must run after each change.
        addButton.showAddButton(total())
    }

    /** The food's price with its modifiers, times its count. */
    private fun total() = food.chosenParameter.getCalculatedPrice(true) * food.modifierCount

    private fun addToBasket() {
        // A non-null result is a message about the groups: it is shown and nothing is added. A
        // null result means the choice is complete.
        ModifiersManager.checkModifiers(food.chosenParameter.categoryModifiers)?.let { error ->
            requireContext().showDialog(error) { addAction {} }
            return
        }
        // The basket takes parameterCount, so the count chosen on this screen is copied in first.
        food.parameterCount = food.modifierCount
        (requireActivity() as MainActivity).basket.addFoodItem(food, withSummation = true)
        ResourceStrings.getRouter().back()
    }

    override fun onModifierClick(modifier: Modifier) {
        // Only modifiers that carry macros open the dialog.
        modifier.macros?.let { requireContext().showMacros(it) }
    }

    override fun onModifierAddClick(categoryModifiers: CategoryModifiers, modifier: Modifier, callback: (() -> Unit)?) {
        // A non-null result is an error shown in a dialog; the callback is passed on to
        // ModifiersManager.
        ModifiersManager.addModifier(categoryModifiers, modifier, callback)?.let { error ->
            requireContext().showDialog(error) { addAction {} }
        }
    }

    override fun onModifierRemoveClick(modifier: Modifier, callback: (() -> Unit)?) =
        ModifiersManager.removeModifier(modifier, callback)

    /**
     * On this screen favourites and the card's counters do nothing, and only the macros act.
     */
    private val foodListener = object : FoodItemView.Listener {
        override fun deleteFavorite(foodId: Int) = false
        override fun addFavorite(food: Food) = false
        override fun onCounterIncrement(food: Food?) = Unit
        override fun onCounterDecrement(food: Food?) = Unit
        override fun onEllipsis(food: Food?, position: Int, lines: Int) = Unit
        override fun onModifiersClick(food: Food?) = Unit
        override fun showMacros(macros: Macros?) {
            macros?.let { requireContext().showMacros(it) }
        }
    }

    /**
     * The card, the groups' titles (String) and their modifiers (group to modifier). A required
     * single choice's chosen row is locked, so it has a view type of its own: locked views are not
     * reused for other rows.
     */
    private inner class RowsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var rows: List<Any> = emptyList()
            set(value) {
                field = value
                // Each refresh redraws every row, since the whole list is replaced.
                notifyDataSetChanged()
            }

        override fun getItemCount() = rows.size

        override fun getItemViewType(position: Int): Int {
            val row = rows[position]
            // Rows that are not pairs are either the food card or a group title string.
            if (row !is Pair<*, *>) return if (row is Food) R.layout.list_item_food else R.layout.list_item_menu_title
            val (group, modifier) = row
            group as CategoryModifiers
            return when (group.selectType) {
                // Only a chosen modifier (count above 0) in a single-choice group that requires
                // exactly one gets the locked type.
                SelectType.ONE_ONE -> if (group.isOnlyOneRequired && (modifier as Modifier).count > 0) LOCKED
                else R.layout.list_item_modifier_one
                SelectType.ALL_ONE -> R.layout.list_item_modifier_one_all
                else -> R.layout.list_item_modifier
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The view type doubles as the layout id. LOCKED (1) cannot clash with a resource id,
            // so it is mapped back to the single-choice layout.
            val layout = if (viewType == LOCKED) R.layout.list_item_modifier_one else viewType
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            when (view) {
                is FoodItemView -> view.apply {
                    changeType(FoodItemView.ViewType.MODIFIERS)
                    // A change in the card's counter only recomputes the total, while a parameter
                    // change rebuilds all rows.
                    changeListener = { addButton.showAddButton(total()) }
                    needRedrawParametersListener = { refresh() }
                }
                is BaseModifierItemView -> view.notifyListener = { refresh() }
            }
            // The lock is set once, when the view is made. Because locked rows have their own
            // type, this view is never bound to an unlocked row.
            if (viewType == LOCKED) (view as TypeOneModifierItemView).lockRequired(true)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is Food -> (holder.itemView as FoodItemView).bind(row, foodListener)
                is Pair<*, *> -> (holder.itemView as BaseModifierItemView).apply {
                    bind(food, row.first as CategoryModifiers, row.second as Modifier, this@ModifiersFragment)
                    // A divider shows only when the next row is another modifier, so the last row
                    // of a group has none.
                    divider.visibility = if (rows.getOrNull(position + 1) is Pair<*, *>) View.VISIBLE else View.GONE
                }
                else -> (holder.itemView as TextView).text = row.toString()
            }
        }
    }

    companion object {
        private const val FOOD = "FOOD"
        /**
         * Must differ from every layout id used as a view type.
         */
        private const val LOCKED = 1

        /** The options of [food] as it is chosen in the menu (its parameter). */
        fun create(food: Food) = ModifiersFragment().apply { arguments = bundleOf(FOOD to Gson().toJson(food)) }
    }
}

/** The nutrition values in a dialog. */
fun Context.showMacros(macros: Macros) =
    createAlertDialog(view = HeaderMacrosView.create(this).apply { bind(macros, true) }) { addAction {} }.show()
