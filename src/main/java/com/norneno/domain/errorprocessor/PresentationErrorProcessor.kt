/*
 * Turns errors from the domain layer into user-facing dialogs shown over the current MainActivity.
 * processError skips debug errors and logs every other error through CrashlyticsManager. It then
 * picks one handler by exception type. Handlers show a fixed string resource or a formatted
 * message, and some also clear foods, reset settings, empty the basket or reload data. All dialogs
 * go through two helpers. Both do nothing when no MainActivity is current. The helpers take an
 * optional close action, which receives the activity.
 */
package com.norneno.domain.errorprocessor

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.annotation.StringRes

import com.NorneNo.Spb1000Obedov.R
import com.crashlytics.CrashlyticsManager
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.UserPref
import com.norneno.domain.App
import com.norneno.domain.Basket
import com.norneno.domain.exception.CartNotArrayException
import com.norneno.domain.exception.ChainNotWorkException
import com.norneno.domain.exception.ClientNoFoundException
import com.norneno.domain.exception.DebugErrorException
import com.norneno.domain.exception.DeprecatedApiException
import com.norneno.domain.exception.DeviceBlockedException
import com.norneno.domain.exception.DistrictsNotWorkException
import com.norneno.domain.exception.EmptyFoodException
import com.norneno.domain.exception.FindItemException
import com.norneno.domain.exception.FindLocationException
import com.norneno.domain.exception.FindOrderInLastDaysException
import com.norneno.domain.exception.FoodNotStockException
import com.norneno.domain.exception.IncorrectPhoneException
import com.norneno.domain.exception.InfoDeliveryException
import com.norneno.domain.exception.LimitConnectionsException
import com.norneno.domain.exception.LimitIntervalException
import com.norneno.domain.exception.PickupsNotWorkException
import com.norneno.domain.exception.ServerException
import com.norneno.domain.exception.SessionNotFountException
import com.norneno.domain.exception.UnknownException
import com.norneno.domain.exception.WorkTimeException
import com.norneno.domain.exception.WrongCaptchaException
import com.norneno.presentation.feature.main.activity.MainActivity

import javax.inject.Inject

import utils.DialogUtils
import p1.ResourceStrings

import v1.DialogHelper
import v1.UpdateAppDialog

/**
 * Needs App.instance to be ready when it is constructed, because the init block injects basket
 * from the app component.
 */
class PresentationErrorProcessor : IErrorProcessor {

    @Inject
    lateinit var basket: Basket

    /**
     * Finishes the context only when it is an Activity; any other Context is ignored.
     */
    private val finishConsumer: (Context) -> Unit = { (it as? Activity)?.finish() }

    init {
        // Runs injection at construction, so basket is set before any processError call can reach
        // the CartNotArrayException branch.
        App.instance.getAppComponent().inject(this)
    }

    override fun processError(error: Throwable) {
        val isDebugException = error is DebugErrorException
        // Debug errors return here, before logging and before the when below.
        if (isDebugException) return

        CrashlyticsManager.logThrowable(error)

        // Branches are tried from top to bottom and only the first match runs. An exception type
        // not listed here is still logged but shows nothing.
        when {
            error is DeviceBlockedException -> processUserBlocked(error.userId, error.phone)
            error is ChainNotWorkException -> showMessageResDialog(R.string.error_firm_off) { }
            isDebugException -> processDebugErrorException(error as DebugErrorException)
            error is DeprecatedApiException -> showUpdateAppDialog()
            error is FindItemException -> processFindItem(error)
            error is FindLocationException -> showMessageResDialog(R.string.error_find_district_branch) { }
            error is ClientNoFoundException -> showMessageResDialog(R.string.error_find_client) { }
            error is InfoDeliveryException -> processInfoDelivery()
            // The basket is cleared only when the user taps close, not when the error arrives.
            error is CartNotArrayException -> showMessageResDialog(R.string.error_cart_not_array) { basket.clear() }
            error is WorkTimeException -> showMessageResDialog(R.string.error_work_time) { }
            error is LimitConnectionsException -> showMessageResDialog(R.string.error_limit_connections) { }
            error is LimitIntervalException -> showMessageDialog(message = error.message, closeConsumer = null)
            error is UnknownException -> processUnknownErrorException(error)
            error is FindOrderInLastDaysException -> showMessageResDialog(R.string.error_find_order_in_last_days)
            error is FoodNotStockException -> processStockFood(error)
            error is EmptyFoodException -> showMessageResDialog(R.string.error_empty_foods) { }
            error is IncorrectPhoneException -> showMessageResDialog(R.string.error_incorrect_phone)
            error is WrongCaptchaException -> showMessageResDialog(R.string.general_error_captcha)
            // Clears the stored session id and shows no dialog.
            error is SessionNotFountException -> clearSession()
            error is ServerException -> showMessageDialog(message = error.message, closeConsumer = null)
            // The message dialog is shown first; the data reloads only if there is a current
            // MainActivity, otherwise the method returns without reloading.
            error is PickupsNotWorkException || error is DistrictsNotWorkException -> {
                showMessageDialog(message = error.message, closeConsumer = { })
                val fragment = MainActivity.getCurrent() ?: return
                fragment.startDataLoading()
            }
        }
    }

    private fun processDebugErrorException(throwable: DebugErrorException) {
        showMessageDialog(message = String.format(ResourceStrings.getString(R.string.error_debug), throwable.message), closeConsumer = { })
    }

    // Пользователь заблокирован
    private fun processUserBlocked(userId: String?, phone: String?) {
        val activity = MainActivity.getCurrent() ?: return
        // An unparsable or null id becomes -1. For example, "42" gives 42, while "abc" gives -1
        // and leads to the close-only dialog below.
        val intUserId = userId?.toIntOrNull() ?: -1
        val message = String.format(ResourceStrings.getString(R.string.error_user_blocked), intUserId)
        // A call button is offered only with a parsed id and a non-empty phone.
        if (intUserId != -1 && !phone.isNullOrEmpty()) {
            // если есть возможность позвонить
            DialogUtils.showDialog(activity, message, isCancelable()) {
                DialogHelper.addButton(this, R.string.general_call, dismissOnClick = false) {
                    try {
                        // Builds a tel: URI for the phone. If no app can handle it,
                        // ActivityNotFoundException is caught, a second dialog is shown and the
                        // exception is logged.
                        val callIntent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("tel:${phone}") }
                        activity.startActivity(callIntent)
                    } catch (e: ActivityNotFoundException) {
                        DialogUtils.showResDialog(activity, R.string.error_not_call_applications) {
                            DialogHelper.addButton(this, R.string.general_close) { }
                        }
                        CrashlyticsManager.logThrowable(e)
                    }
                }
                // In both variants, closing finishes the current activity.
                DialogHelper.addButton(this, R.string.general_close) { finishConsumer(activity) }
            }

        } else DialogUtils.showDialog(activity, message) {
            DialogHelper.addButton(this, R.string.general_close) { finishConsumer(activity) }
        }
    }

    private fun processFindItem(throwable: FindItemException) {
        val msg = String.format(ResourceStrings.getString(R.string.error_find_item), throwable.message)
        // With no current MainActivity or controller, this returns before clearing or showing
        // anything, so the message is dropped.
        val c = MainActivity.getCurrent()?.controller() ?: return
        c.clearFoods()
        showMessageDialog(message = msg, closeConsumer = { })
    }

    private fun processInfoDelivery() {
        val c = MainActivity.getCurrent()?.controller() ?: return
        // Branch and district ids are read before resetAllSettings, so the message is built from
        // the values present before that call runs.
        val msg = String.format(ResourceStrings.getString(R.string.error_info_delivery), LocationPref.getBranchId(), LocationPref.getDistrictId())
        c.resetAllSettings()
        showMessageDialog(message = msg, closeConsumer = { })
    }

    private fun processUnknownErrorException(throwable: UnknownException) = showMessageDialog(String.format(ResourceStrings.getString(R.string.error_unknown), throwable.message)) { }
    /**
     * Evaluates to null and shows nothing when no MainActivity is current.
     */
    private fun showUpdateAppDialog() = MainActivity.getCurrent()?.let {
        val updateAppDialog = UpdateAppDialog(it, R.string.error_not_support_api, true)
        updateAppDialog.show()
    }

    // Не хватает блюд на складе товаров
    private fun processStockFood(throwable: FoodNotStockException) {
        val c = MainActivity.getCurrent()?.controller() ?: return
        c.clearFoods()
        // The format gets the item name, the needed count and the stock count, for example a name
        // with 3 needed and 1 in stock.
        showMessageDialog(String.format(ResourceStrings.getString(R.string.server_error_need_count), throwable.name, throwable.needCount, throwable.stockCount), closeConsumer = { })
    }

    private fun showMessageResDialog(@StringRes resId: Int, closeConsumer: ((Context) -> Unit)? = null) {
        // Skips the dialog when the activity is destroyed or finishing. showMessageDialog below
        // has no such check.
        MainActivity.getCurrent()?.takeIf { !it.isDestroyed && !it.isFinishing }?.let {
            DialogUtils.showResDialog(it, resId, isCancelable()) {
                // With a null closeConsumer, as at the calls for incorrect phone or captcha, the
                // close button runs no extra action.
                DialogHelper.addButton(this, R.string.general_close) { closeConsumer?.invoke(it) }
            }
        }
    }

    private fun showMessageDialog(message: String?, closeConsumer: ((Context) -> Unit)?) {
        // A null or empty message shows no dialog. This means server and interval errors without a
        // message are only logged.
        message?.takeIf { it.isNotEmpty() }?.let {
            MainActivity.getCurrent()?.let { fragment ->
                DialogUtils.showDialog(fragment, it, isCancelable()) {
                    DialogHelper.addButton(this, R.string.general_close) { closeConsumer?.invoke(fragment) }
                }
            }
        }
    }

    private fun isCancelable(): Boolean {
        // Always false; every dialog built here passes it as the cancelable flag.
        return false
    }

    private fun clearSession() {
        UserPref.saveSessionId(null)
    }
}
