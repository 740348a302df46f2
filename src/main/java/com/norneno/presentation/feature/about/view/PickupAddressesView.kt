/*
 * Shows one pickup point row, with its name, its address, an arrow when the location is known, and
 * a divider. bindAddress fills the row and sets a click handler that forwards the bound values to
 * addressListener. The listener is read when the click happens, not when the row is bound, so it
 * can be set before or after bindAddress. hideDivider lets the owning card remove the divider from
 * a row.
 */
package com.norneno.presentation.feature.about.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.NorneNo.Spb1000Obedov.R

import extensions.bindView
import extensions.hide
import extensions.setVisible

import common.Refreshable

class PickupAddressesView @JvmOverloads constructor(context: Context,
                                                    attrs: AttributeSet? = null,
                                                    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), Refreshable {
    private val namesView by bindView<TextView>(R.id.about_name_text)
    private val addressesView by bindView<TextView>(R.id.about_address_text)
    private val arrowRight by bindView<View>(R.id.about_address_arrow)
    private val dividerView by bindView<View>(R.id.about_divider)

    /**
     * When this is null, taps on the row do nothing.
     */
    var addressListener: ((name: String, address: String, latitude: Float?, longitude: Float?, phone: String?) -> Unit)? = null

    override fun hideDivider() = dividerView.hide()

    fun bindAddress(name: String, address: String, latitude: Float?, longitude: Float?, phone: String?) {
        namesView.text = name
        addressesView.text = address
        // The arrow is shown only when both coordinates exist; a row with only one coordinate has
        // no arrow.
        arrowRight.setVisible(latitude != null && longitude != null)
        setOnClickListener {
            addressListener?.invoke(name, address, latitude, longitude, phone)
        }
    }
}
