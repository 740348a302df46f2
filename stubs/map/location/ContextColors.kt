// Stand-in for the map SDK's concrete map view (see map.MapWrapper): a plain panel that shows the title in
// place of map tiles.
package location

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import map.MapWrapper

class ContextColors(context: Context) : MapWrapper(context) {

    private val label = TextView(context).apply { gravity = Gravity.CENTER; setTextColor(Color.DKGRAY) }

    init {
        setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD5))
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun setTitle(title: String) {
        label.text = title
    }
}
