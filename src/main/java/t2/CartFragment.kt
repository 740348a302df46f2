package t2

import androidx.fragment.app.Fragment

/** The basket's order form. */
class CartFragment : Fragment() {

    fun onCartUpdated() = Unit
}
