// Stand-in for the online payment provider's payment page (a billing service, not rebuilt here): it answers
// unpaid (RESULT_CANCELED) at once; only a test may set [PaymentActivity.paid].
package payment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.VisibleForTesting

class PaymentActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(if (paid) RESULT_OK else RESULT_CANCELED, Intent().putExtra(EXTRA_ORDER_ID, intent.getStringExtra(EXTRA_ORDER_ID)))
        finish()
    }

    companion object {
        private const val EXTRA_ORDER_ID = "order_id"

        @VisibleForTesting
        var paid = false

        /** The payment page for the order. */
        fun intent(context: Context, orderId: String): Intent =
            Intent(context, PaymentActivity::class.java).putExtra(EXTRA_ORDER_ID, orderId)
    }
}
