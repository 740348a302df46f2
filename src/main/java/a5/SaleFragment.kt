package a5

import androidx.fragment.app.Fragment

/** The sales screen. */
class SaleFragment : Fragment() {

    fun setOffersVisible(visible: Boolean) = Unit
}
