// Stand-in for the map SDK's live order view (the SDK's renderer is not rebuilt here): a plain panel that
// names the courier's point in place of a map; it keeps the order and its click listener, and a tap
// reports the order's id.
package com.maps

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.norneno.data.dto.geolocation.GeoCoordinates

class OrderLocationMap @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var orderId: String? = null

    init {
        gravity = Gravity.CENTER
        setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD5))
    }

    /** Follows the order's courier, starting at the given point. */
    fun showOrderLocation(orderId: String?, latitude: Double?, longitude: Double?) {
        this.orderId = orderId
        updateOrderLocation(if (latitude != null && longitude != null) GeoCoordinates(latitude.toFloat(), longitude.toFloat()) else null)
    }

    /** Moves the courier's mark; null takes it off the map. */
    fun updateOrderLocation(location: GeoCoordinates?) {
        text = location?.let { "${it.latitude}, ${it.longitude}" }
    }

    fun setMapClickListener(listener: ((String) -> Unit)?) {
        setOnClickListener { orderId?.let { listener?.invoke(it) } }
    }
}
