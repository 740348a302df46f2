// Stand-in for Google Pay (its SDK is not served by Maven Central): the device answers "not available";
// only a test may set the answer.
package com.norneno.domain.googlepay

import android.content.Context
import androidx.annotation.VisibleForTesting

object GooglePayManager {

    @VisibleForTesting
    var deviceReady = false

    /** Whether Google Pay may be offered, as of the last check. */
    var isGooglePayEnabled = false
        private set

    fun checkIsGooglePayEnabled(context: Context) {
        isGooglePayEnabled = deviceReady
    }
}
