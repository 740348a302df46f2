package history

import android.view.View
import android.widget.TextView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.history.CartOrderItem
import com.norneno.presentation.base.view.costView.CostTextView

/** A line of a placed order (list_item_basket): its name, and count × price = sum. */
class BasketItemHolder(itemView: View) {

    private val nameView: TextView = itemView.findViewById(R.id.basket_item_name)
    private val costView: CostTextView = itemView.findViewById(R.id.basket_item_cost)

    fun bind(item: CartOrderItem) {
        nameView.text = item.name
        // The sum is worked out here as price times count. For example, 150 × 3 = 450.
        costView.setCost(item.price, item.count, item.price * item.count)
    }
}
