/*
 * Shows the about-us screen, whose root view is an AboutViewImpl filled from GetAboutCommand, run
 * through MainActivity's controller. Loading starts when the view is created and again whenever
 * the view's refresh listener fires. Replies that arrive after the view is gone are dropped, and
 * the view's content is cleared before the view is destroyed.
 */
package o2

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.about.About
import com.norneno.data.pref.LocationPref
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.GetAboutCommand
import com.norneno.presentation.feature.about.view.AboutViewImpl
import com.norneno.presentation.feature.main.activity.MainActivity
import com.norneno.presentation.feature.maps.GeoLocationView

/** The about-us screen: the shop's phone, pickup points (list and map), working hours and text. */
class AboutFragment : Fragment(R.layout.fragment_about) {

    /**
     * Usable only between onViewCreated and onDestroyView, since requireView throws outside them;
     * this is why both callbacks check view first.
     */
    private val aboutView get() = requireView() as AboutViewImpl

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The map observes the view's lifecycle rather than the fragment's, so it follows the
        // view's creation and destruction.
        viewLifecycleOwner.lifecycle.addObserver(view.findViewById<GeoLocationView>(R.id.aboutMap))
        aboutView.setRefreshListener(::load)
        load()
    }

    private fun load() {
        aboutView.showProgress()
        val callback = ErrorLoadCallback<About>()
        callback.setOnSuccess { about ->
            if (view == null) return@setOnSuccess
            aboutView.hideProgress()
            aboutView.showAboutInfo(about, about.phone, about.deliveryPeriods, about.pickupAddresses)
            // in delivery-only mode the map is hidden: nothing to pick up
            if (!LocationPref.isOnlyDeliveryMode()) aboutView.showPickupAddresses(about.pickupAddresses.orEmpty())
        }
        callback.setOnError { if (view != null) aboutView.hideProgress() }
        (requireActivity() as MainActivity).controller().execute(GetAboutCommand(), callback)
    }

    override fun onDestroyView() {
        aboutView.clearContent()
        super.onDestroyView()
    }
}
