/*
 * Shows the pickup points as text rows, each its name and address on two lines. setItems replaces
 * the list and redraws all rows; a tap passes that row's point to the listener set with
 * setOnAddressClick.
 */
package t4

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import adapters.RowHolder
import adapters.textRow
import com.norneno.data.dto.pickup.PickupAddress

/** The pickup points, each its name over its address; a tap hands the point to the click listener. */
class AddressListAdapter : RecyclerView.Adapter<RowHolder>() {

    private var items: List<PickupAddress> = emptyList()
    private var onAddressClick: ((PickupAddress) -> Unit)? = null

    fun setOnAddressClick(listener: (PickupAddress) -> Unit) {
        onAddressClick = listener
    }

    fun setItems(items: List<PickupAddress>) {
        this.items = items
        // The whole list is redrawn, since any row may have changed.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(textRow(parent.context))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items[position]
        holder.text.text = "${item.name}\n${item.address}"
        // The listener is read at tap time, so one set after the rows are bound still gets the
        // taps; without one a tap does nothing.
        holder.text.setOnClickListener { onAddressClick?.invoke(item) }
    }
}
