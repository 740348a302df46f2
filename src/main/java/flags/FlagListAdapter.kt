/*
 * Lists the saved phone formats, each shown by its mask or else its id, with the chosen one
 * highlighted. A tap stores that format's id in LocationPref and redraws the list.
 */
package flags

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.pref.LocationPref
import com.norneno.presentation.base.view.base.BaseTextView
import p1.setTextStyle

/** The phone formats of the countries (LocationPref.phoneFormats); a tap chooses one for the phone fields, the chosen one is marked. */
class FlagListAdapter : RecyclerView.Adapter<FlagListAdapter.Holder>() {

    /**
     * Read once when the adapter is created, so later changes to the saved formats do not appear.
     */
    private val formats = LocationPref.phoneFormats.orEmpty()

    override fun getItemCount() = formats.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(BaseTextView(parent.context).apply {
        setTextStyle(R.style.ValueTextStyle)
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_big_half)
        setPadding(padding, padding, padding, padding)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val format = formats[position]
        (holder.itemView as BaseTextView).apply {
            text = format.mask ?: format.id
            // Matches by id, so every format that shares the chosen id is highlighted.
            setBackgroundResource(if (format.id == LocationPref.phoneFormatId) R.color.background_selected else R.color.transparent)
            setOnClickListener {
                LocationPref.phoneFormatId = format.id
                // Refreshes the whole list, since both the old and the new selection need new
                // backgrounds.
                notifyDataSetChanged()
            }
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
