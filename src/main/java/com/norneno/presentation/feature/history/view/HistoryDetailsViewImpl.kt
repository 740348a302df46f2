/*
 * Shows one order from history. showOrder clears the info container, asks
 * HistoryDetailsInfoBuilder for titled sections and appends a TitleListView for each. The basket
 * and history-operation sections also get detail rows appended after their header. Basket rows
 * list paid items first, then free-offer items merged by key, and end with a summary block of
 * discounts, delivery, offers, total and bonuses. Button visibility follows payment status, order
 * status and regional feedback settings, while click actions come from the caller through the
 * setter methods.
 */
package com.norneno.presentation.feature.history.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.DiscountType
import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.history.CartOrderItem
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.history.OrderAction
import com.norneno.data.dto.history.OrderStatus
import com.norneno.data.dto.history.OrderTitleModel
import com.norneno.data.dto.payment.PaymentStatus
import com.norneno.data.dto.specialOffers.SpecialOfferTypeParser
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.managers.StatusOrderManager
import com.norneno.presentation.base.view.titlelist.TitleListView
import history.BasketItemHolder
import history.HistoryDetailsView
import orderinfo.HistoryDetailsInfoBuilder
import extensions.bindView
import p1.ActivityFieldHelper.getActivityIcon
import p1.ResourceStrings.getString as getResString
import extensions.hide as gone
import kotlin.collections.isNullOrEmpty
import extensions.setVisible
import utils.toBonusesFormat
import utils.toMoneyFormat
import extensions.setVisible as visible
import com.norneno.presentation.base.view.ProgressView

class HistoryDetailsViewImpl @JvmOverloads constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defaultStyle: Int = 0
) : RelativeLayout(context, attributeSet, defaultStyle), HistoryDetailsView {

    private val progressView: ProgressView by bindView(R.id.progress_view)
    private val mainGroup: ScrollView by bindView(R.id.history_details_group)
    private val infoGroup: LinearLayout by bindView(R.id.history_details_info_group)
    private val reorderButton: View by bindView(R.id.history_details_reorder)
    private val writeFeedbackButton: View by bindView(R.id.history_details_write_feedback)
    private val cancelButton: View by bindView(R.id.history_details_cancel)
    private val payButton: View by bindView(R.id.history_details_pay)

    /**
     * Created once from the constructor context and reused for every basket row and action row.
     */
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)


    /**
     * Sections appear in the map's iteration order. Extra rows are matched by comparing each key
     * with the resolved resource strings, so a builder key only triggers basket or action rows if
     * it is exactly the same localized text.
     */
    private fun fillInfoGroups(orderInfo: Map<String, List<*>>, order: Order) {
        val basketKey = getResString(PersonalFields.BASKET.getDescription())
        val historyKey = getResString(PersonalFields.HISTORY_OPERATION.getDescription())

        for ((key, values) in orderInfo) {

            val infoView = TitleListView(context)
            // Values of any type other than FieldKey are silently dropped from the header list.
            infoView.updateTitle(key, values.filterIsInstance<fields.FieldKey>())
            infoGroup.addView(infoView)

            when (key) {
                basketKey -> {
                    addBasketItems(order)
                }
                historyKey -> {
                    addOrderActions(order.actions, infoView)
                }
            }
        }
    }

    /**
     * Добавление блоков с позициями корзины
     */
    private fun addBasketItems(order: Order) {
        // Items are split into paid and free so that free-offer duplicates can be merged into
        // single rows before display.
        val basketItems: MutableList<CartOrderItem> = mutableListOf()
        val freeItems: MutableList<CartOrderItem> = mutableListOf()
        order.cartOrder.items.forEach { cartOrderItem ->
            val isFree = cartOrderItem.offers?.any { SpecialOfferTypeParser.isFreeItem(it.type) } == true
            when (isFree) {
                true -> freeItems.add(cartOrderItem)
                false -> basketItems.add(cartOrderItem)
            }
        }
        // Merged free items always come after all paid items.
        basketItems.addAll(mergeFreeItems(freeItems))
        basketItems.forEach { item ->
            val itemView = layoutInflater.inflate(R.layout.list_item_basket, infoGroup, false)
            BasketItemHolder(itemView).bind(item)
            infoGroup.addView(itemView)
        }
        // The summary is appended directly after the basket rows, so it appears only when the
        // builder produced a basket section.
        addOrderSummary(order)
    }

    /**
     * Добавление блоков с действиями по заказу
     */
    private fun addOrderActions(orderActions: List<OrderAction>?, parentView: View) {
        if (orderActions.isNullOrEmpty()) {

            //Если списка действий для заказа нет, убираем с вью список в заголовке
            parentView.gone()
        } else {
            // One icon is resolved from the activity-field setting and shared by every action row.
            val icon = getActivityIcon(SettingsPref.getActivityField())

            orderActions?.forEach { orderAction ->
                val item = layoutInflater.inflate(R.layout.history_actions_view, infoGroup, false) as HistoryActionsView
                item.bindAction(orderAction, icon)
                infoGroup.addView(item)
            }
        }
    }

    /**
     * Добавление блоков с итоговой суммой заказа
     */
    private fun addOrderSummary(order: Order) {
        // A spacer with zero width and spacing_normal height separates the basket rows from the
        // summary.
        val divider = View(this.context)
        val height = this.context.resources.getDimensionPixelSize(R.dimen.spacing_normal)
        divider.layoutParams = LinearLayout.LayoutParams(0, height)
        infoGroup.addView(divider)

        val itemTotal = TitleListView(context)
        val summaryList = ArrayList<OrderTitleModel>()

        val discount = order.cartOrder.discount?.items

        // A discount count of zero or null adds no row. For example, a value of 10 is shown
        // through the discount_format string.
        if (discount != null && discount > 0) {
            val model = TextDataModelName.ORDER_DISCOUNT
            val key = getResString(model.hintResId)
            val value = String.format(getResString(R.string.discount_format), discount)
            summaryList.add(OrderTitleModel(model, key, value))
        }

        val discountPickup = order.cartOrder.discount?.pickup?.amount
        if (!discountPickup.isNullOrEmpty()) {
            val value = when (order.cartOrder.discount?.pickup?.discountType == DiscountType.PERCENT) {
                true -> String.format(getResString(R.string.discount_format), discountPickup)
                false -> discountPickup.toDouble().toMoneyFormat()
            }
            val model = TextDataModelName.ORDER_DISCOUNT_PICKUP
            val key = getResString(model.hintResId)
            summaryList.add(OrderTitleModel(model, key, value))
        }

        val delivery = order.cartOrder.delivery
        if (delivery != null) {
            val value = delivery.toInt().toMoneyFormat()
            val model = TextDataModelName.ORDER_DELIVERY_PRICE
            val key = getResString(model.hintResId)
            summaryList.add(OrderTitleModel(model, key, value))
        }

        val offers = order.cartOrder.offers
        if (!offers.isNullOrEmpty()) {
            // Each offer adds its own row, and all of them share the ORDER_OFFERS title, with the
            // value text taken from the offer type's message resource.
            offers?.forEach { offer ->
                val key = getResString(TextDataModelName.ORDER_OFFERS.hintResId)
                val hintResId = offer.type.messageRes
                val value = getResString(hintResId)
                summaryList.add(OrderTitleModel(TextDataModelName.ORDER_OFFERS, key, value))
            }
        }

        val total = order.total
        if (total != null) {
            val value = total.toDouble().toMoneyFormat()
            val model = TextDataModelName.ORDER_TOTAL
            val key = getResString(model.hintResId)
            summaryList.add(OrderTitleModel(model, key, value))
        }

        // The status is resolved once and chooses the wording for both bonus rows below.
        val orderStatus = StatusOrderManager.getOrderStatus(order)

        val totalAccrual = order.cartOrder.bonuses?.accrual?.sum ?: 0.0
        // A missing accrual sum becomes 0.0 and adds no row. The hideAccrual setting suppresses
        // accrual only, since the withdrawal row has no such switch.
        val hideAccrual = SettingsPref.getBonusesSettings()?.hideAccrual == true
        if (totalAccrual > 0 && !hideAccrual) {
            val title = when (orderStatus) {
                OrderStatus.STATUS_NOT_PROCESSED -> getResString(R.string.history_details_bonuses_accrual_status_not)
                OrderStatus.STATUS_CANCELED -> getResString(R.string.history_details_bonuses_accrual_status_canceled)
                else -> getResString(R.string.history_details_bonuses_accrual)
            }

            val value = totalAccrual.toBonusesFormat()
            summaryList.add(OrderTitleModel(TextDataModelName.ORDER_BONUSES_ACCRUAL, title, value))
        }

        val totalWriteOff = order.cartOrder.bonuses?.withdraw?.sum ?: 0.0
        if (totalWriteOff > 0) {
            val title = when (orderStatus) {
                OrderStatus.STATUS_NOT_PROCESSED -> getResString(R.string.history_details_bonuses_withdraw_status_not)
                OrderStatus.STATUS_CANCELED -> getResString(R.string.history_details_bonuses_withdraw_status_canceled)
                else -> getResString(R.string.history_details_bonuses_withdraw)
            }

            val value = totalWriteOff.toBonusesFormat()
            summaryList.add(OrderTitleModel(TextDataModelName.ORDER_BONUSES_WITHDRAW, title, value))
        }

        // The summary block is given a null title, so it shows only its rows.
        itemTotal.updateTitle(null, summaryList)

        infoGroup.addView(itemTotal)
    }

    /**
     * Two passes over the free items. The first sums counts per key, and the second keeps one
     * copied item per key with that total. For example, A(1), B(2), A(3) yields A with count 4 and
     * B with count 2, in first-seen order.
     */
    private fun mergeFreeItems(freeItems: List<CartOrderItem>): ArrayList<CartOrderItem> {
        val countByKey: LinkedHashMap<String, Int> = LinkedHashMap()
        freeItems.forEach { item ->
            val key = item.hashWithOfferId(false)
            countByKey[key] = (countByKey[key] ?: 0) + item.count
        }
        val mergedList: LinkedHashMap<String, CartOrderItem> = LinkedHashMap()
        freeItems.forEach { item ->
            val key = item.hashWithOfferId(false)
            // The entry kept for a key is a copy of the first free item with that key, so the
            // order's own items keep their counts. Its count is set to the total from the first pass.
            val similarItem = (freeItems.firstOrNull { it.hashWithOfferId(false) == key }
                    ?: item).clone()
            similarItem.count = countByKey[key] ?: 0
            // Later items with the same key overwrite the entry with an equal copy, and the
            // LinkedHashMap keeps the key's original position.
            mergedList[key] = similarItem
        }
        val mergedItems: ArrayList<CartOrderItem> = arrayListOf()
        mergedItems.addAll(mergedList.values)
        return mergedItems
    }

    /**
     * Mirrors showProgress by bringing back the content and the reorder button.
     */
    override fun hideProgress() {
        progressView.hideProgress()
        mainGroup.visible()
        reorderButton.visible()
    }

    override fun showProgress() {
        progressView.showProgress()
        mainGroup.gone()
        reorderButton.gone()
    }

    override fun showOrder(order: Order) {
        // Clearing first keeps repeated showOrder calls from stacking duplicate sections.
        infoGroup.removeAllViews()
        fillInfoGroups(HistoryDetailsInfoBuilder.buildInfo(context, order), order)
        updateWriteFeedbackVisibility(order)

        val orderStatus = StatusOrderManager.getOrderStatus(order)
        // Payment controls show only while payment is awaited on an order that is not canceled. In
        // that case cancel and pay are visible and reorder is hidden, and otherwise the reverse.
        val showPayment = order.payment?.status == PaymentStatus.WAITING_FOR_PAYMENT
                && orderStatus != OrderStatus.STATUS_CANCELED
        cancelButton.setVisible(showPayment)
        payButton.setVisible(showPayment)
        reorderButton.setVisible(!showPayment)
    }

    override fun setCancelClick(action: () -> Unit) {
        // Each setter replaces any earlier listener on its button and invokes the action with no
        // arguments.
        cancelButton.setOnClickListener { action() }
    }

    override fun setPayClick(action: () -> Unit) {
        payButton.setOnClickListener { action() }
    }

    override fun setRepeatClick(action: () -> Unit) {
        reorderButton.setOnClickListener { action() }
    }

    override fun setWriteFeedback(action: () -> Unit) {
        writeFeedbackButton.setOnClickListener { action() }
    }

    private fun updateWriteFeedbackVisibility(order: Order) {
        val supportFeedback = SettingsPref.getRegionalSettings()?.info?.options?.isSupportFeedback == true
        val orderStatus = StatusOrderManager.getOrderStatus(order)
        // A null haveFeedback hides the button. It shows only when feedback is explicitly false,
        // the order is neither unprocessed nor canceled, payment is not awaited and the region
        // supports feedback.
        val visible = order.haveFeedback?.let { haveFeedback ->
            !haveFeedback && orderStatus != OrderStatus.STATUS_NOT_PROCESSED &&
                    orderStatus != OrderStatus.STATUS_CANCELED &&
                    order.payment?.status != PaymentStatus.WAITING_FOR_PAYMENT
        } ?: false
        writeFeedbackButton.setVisible(visible && supportFeedback)
    }
}
