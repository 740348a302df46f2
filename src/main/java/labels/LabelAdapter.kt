/*
 * Shows a food's labels as chips. setItems swaps in the whole list and redraws every row. Each row
 * is inflated from list_item_label and given the label at its position.
 */
package labels

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.foods.Label
import com.norneno.presentation.feature.menu.view.LabelItemView

/** A food's labels as chips (LabelItemView). */
class LabelAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<Label> = emptyList()

    fun setItems(items: List<Label>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_label, parent, false)) {}

    /**
     * The cast needs list_item_label's root to be a LabelItemView; any other root throws
     * ClassCastException here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        (holder.itemView as LabelItemView).bindLabel(items[position])
}
