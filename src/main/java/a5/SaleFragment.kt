package a5

import android.view.View
import com.norneno.presentation.feature.main.activity.MainActivity
import u4.PromoFragment

/** The sales tab: the offers list, loaded again when a new offer is announced. */
class SaleFragment : PromoFragment() {

    fun setOffersVisible(visible: Boolean) {
        view?.visibility = if (visible) View.VISIBLE else View.GONE
        // Showing the tab starts a fresh load. Hiding it only hides the view.
        if (visible) (activity as? MainActivity)?.updateDataService?.startLoading()
    }
}
