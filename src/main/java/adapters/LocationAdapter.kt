package adapters

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StyleRes
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.locations.LocationModel
import p1.dpToPx

/** A list of places (cities, districts, found addresses) by name; a tap on a row hands its place to [onClick]. */
class LocationAdapter(private val onClick: (LocationModel) -> Unit) : RecyclerView.Adapter<RowHolder>() {

    private var items: List<LocationModel> = emptyList()

    /** Shows the places among [items] (a copy: the caller may change its list later). */
    fun setItems(items: List<Any>) {
        // Entries that are not LocationModel are dropped. The result is a new list, so the
        // caller's later changes don't reach it.
        this.items = items.filterIsInstance<LocationModel>()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(textRow(parent.context))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items[position]
        holder.text.text = item.name
        // The listener is set again on every bind, so a recycled row hands over its current place.
        holder.text.setOnClickListener { onClick(item) }
    }
}

/**
 * Shared by LocationAdapter and LocationsAdapter.
 */
class RowHolder(val text: TextView) : RecyclerView.ViewHolder(text)

/** A list row of one text, tappable. */
fun textRow(context: Context, @StyleRes style: Int = R.style.ValueTextStyle) = TextView(context).apply {
    setTextAppearance(style)
    /**
     * 48 dp is the least height of a row.
     */
    minHeight = context.dpToPx(48)
    gravity = android.view.Gravity.CENTER_VERTICAL
    setPadding(context.dpToPx(16), context.dpToPx(8), context.dpToPx(16), context.dpToPx(8))
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    /**
     * Resolves the theme's selectableItemBackground into a resource id, which gives the row its
     * touch feedback.
     */
    val ripple = TypedValue().also { context.theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true) }
    setBackgroundResource(ripple.resourceId)
}
