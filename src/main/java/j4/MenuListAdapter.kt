/*
 * Draws a mixed list of rows, picking the layout from each row's class: Food rows become food
 * cards in menu mode, Sale rows become offer cards, and anything else becomes a title whose text
 * is the row's toString. Setting items redraws every row at once.
 */
package j4

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.sale.Sale
import com.norneno.domain.Basket
import com.norneno.presentation.feature.menu.view.FoodItemView
import com.norneno.presentation.feature.sale.view.SalesItemView

/** The rows of the menu and of the offers: titles (String), food cards (Food) and offers (Sale). */
class MenuListAdapter(private val listener: FoodItemView.Listener? = null, private val basket: Basket? = null) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<Any> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /** The ids of the customer's favourite foods. */
    var favorites: List<Int> = emptyList()

    override fun getItemCount() = items.size

    /**
     * The view type is the layout id itself, which onCreateViewHolder inflates directly.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is Food -> R.layout.list_item_food
        is Sale -> R.layout.list_item_sale
        else -> R.layout.list_item_menu_title
    }

    /**
     * Every food card is switched to the menu type once, when it is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {}
            .apply { (itemView as? FoodItemView)?.changeType(FoodItemView.ViewType.MENU) }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A food counts as favourite when its id is in favorites; listener and basket stay null
        // when they were not given.
        when (val item = items[position]) {
            is Food -> (holder.itemView as FoodItemView).bind(item, listener, item.id in favorites, basket, position = position)
            is Sale -> (holder.itemView as SalesItemView).bind(item)
            else -> (holder.itemView as TextView).text = item.toString()
        }
    }
}
