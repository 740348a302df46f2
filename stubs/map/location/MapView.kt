// Stand-in for the map SDK's concrete map view (see map.MapWrapper): a plain panel that shows the title in
// place of map tiles, and the objects on the map as tappable labels (a pickup point's marker, a district's
// polygon).
package location

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.norneno.data.dto.locations.District
import com.norneno.data.dto.pickup.PickupAddress
import map.MapWrapper

class MapView(context: Context) : MapWrapper(context) {

    private val label = TextView(context).apply { gravity = Gravity.CENTER; setPadding(0, 120, 0, 0); setTextColor(Color.DKGRAY) }
    private val objects = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }

    init {
        setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD5))
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(objects, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
    }

    override fun setTitle(title: String) {
        label.text = title
    }

    override fun addObjects(districts: List<District>, pickups: List<PickupAddress>) {
        super.addObjects(districts, pickups)
        objects.removeAllViews()
        districts.forEach { district -> objects.addView(mark("▱ ${district.name}", Color.rgb(0x4A, 0x7A, 0x3A)) { districtTapped(district) }) }
        pickups.forEach { pickup -> objects.addView(mark("● ${pickup.name}", Color.rgb(0xB0, 0x3A, 0x2E)) { pickupTapped(pickup) }) }
    }

    private fun mark(text: String, color: Int, onTap: () -> Unit) = TextView(context).apply {
        this.text = text
        setTextColor(color)
        setPadding(16, 8, 16, 8)
        setOnClickListener { onTap() }
    }
}
