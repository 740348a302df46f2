package q3

import android.content.Intent
import androidx.fragment.app.Fragment

/** The order history screen. */
class OrderHistoryFragment : Fragment() {

    fun refreshOrders(force: Boolean) = Unit

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit
}
