// Analytics event of the basket, sent through the analytics stand-in (analytics.Analytics).
package h1

import analytics.Analytics

object BasketAnalytics {

    fun trackOpened() = Analytics.log("basket_opened")
}
