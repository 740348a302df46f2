package adapters

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.locations.Country
import com.norneno.data.dto.locations.LocationModel

/** The countries, each a heading over its cities; a tap on a city hands it to [onCityClick]. */
class LocationsAdapter(private val context: Context, private val onCityClick: (City) -> Unit) : RecyclerView.Adapter<RowHolder>() {

    private var rows: List<LocationModel> = emptyList()

    /**
     * An empty query matches every name, but countries without cities are still left out.
     */
    fun setItems(countries: List<Country>?) = filter(countries, "")

    /** Keeps the cities whose name, or whose country's name, holds [query] (any case), under their countries. */
    fun filter(countries: List<Country>?, query: String) {
        // A country with no matching city loses its heading as well. A match on the country's name
        // keeps all of its cities.
        rows = countries.orEmpty().flatMap { country ->
            val cities = country.cityList.orEmpty()
                .filter { country.name.contains(query, true) || it.name.contains(query, true) }
            if (cities.isEmpty()) emptyList() else listOf(country) + cities
        }
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    /**
     * 0 is a country heading and 1 a city; the view type picks the text style in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = if (rows[position] is Country) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(textRow(context, if (viewType == 0) R.style.TitleTextStylePrimary else R.style.ValueTextStyle))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = rows[position]
        holder.text.text = row.name
        holder.text.setOnClickListener { (row as? City)?.let(onCityClick) }
        // This must follow setOnClickListener, which makes a view clickable; headings are then
        // made unclickable again.
        holder.text.isClickable = row is City
    }
}
