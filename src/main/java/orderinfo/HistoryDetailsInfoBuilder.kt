/*
 * Turns a history Order into the titled sections of its details screen. buildInfo makes one row
 * per order fact through row, which drops any fact that is null. It returns those rows under the
 * order's title, followed by the basket and status-history titles with empty lists. The map keeps
 * insertion order, so the sections appear in this order.
 */
package orderinfo

import android.content.Context
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.payment.PaymentStatus
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.LocationPref
import com.norneno.domain.managers.StatusOrderManager
import com.norneno.domain.utility.NorneNoDateFormat
import fields.FieldModel
import p1.asString
import java.util.Locale

object HistoryDetailsInfoBuilder {

    /**
     * The titled blocks of an order's details, in screen order: the order (number, time, status,
     * pickup point, payment), then the basket and the status history, whose rows the details view
     * adds under those two titles.
     */
    fun buildInfo(context: Context, order: Order): Map<String, List<*>> {
        val dateFormat = NorneNoDateFormat(LocationPref.getDateTimeFormat(), Locale.getDefault())
        val payment = order.payment
        val rows = listOfNotNull(
            row(TextDataModelName.ORDER_NUMBER, order.number),
            row(TextDataModelName.ORDER_TIME, order.date?.let(dateFormat::format)),
            row(TextDataModelName.ORDER_STATUS, StatusOrderManager.normalizeName(order)),
            row(TextDataModelName.PICKUP, order.pickupAddress?.let { "${it.name}, ${it.address}" }),
            row(TextDataModelName.ORDER_HISTORY_PAYMENT_TYPE, payment?.type?.let {
                // Any type other than "online" or "card" reads as cash, including unknown ones.
                when (it) {
                    "online" -> R.string.history_payment_online
                    "card" -> R.string.history_payment_card
                    else -> R.string.history_payment_cash
                }.asString()
            }),
            row(TextDataModelName.ORDER_HISTORY_PAY_STATUS, payment?.status?.let {
                // Only PaymentStatus.YES reads as paid; every other status shows as waiting.
                if (it == PaymentStatus.YES) R.string.history_payment_paid.asString()
                else R.string.history_payment_waiting.asString()
            })
        )
        // A null order number leaves the title formatted with an empty string.
        return linkedMapOf(
            String.format(R.string.history_details_title.asString(), order.number.orEmpty()) to rows,
            PersonalFields.BASKET.getDescription().asString() to emptyList<Any>(),
            PersonalFields.HISTORY_OPERATION.getDescription().asString() to emptyList<Any>()
        )
    }

    /**
     * A null value gives null, so listOfNotNull leaves the row out; for example, an order without
     * pickupAddress has no PICKUP row. The row's hint is the text of the name's hintResId.
     */
    private fun row(name: TextDataModelName, value: String?) =
        value?.let { FieldModel(name, name.hintResId.asString(), it) }
}
