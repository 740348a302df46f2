package u4

import androidx.fragment.app.Fragment

/** The promotions list. */
class PromoFragment : Fragment() {

    fun refreshPromos() = Unit
}
