/*
 * Turns a failed server response into a typed exception chosen by its error code, so callers can
 * handle each kind of failure. getException maps each code or group of codes to one exception and
 * copies the server message, error variables or field errors into it where that exception takes
 * them. A missing or unknown code gives ServerException. For code 18 it calls
 * getIntervalAccessMessage, which splits a wait in seconds into days, hours, minutes and seconds
 * and words a localized message by how far away the end of the wait is.
 */
package com.norneno.domain.background

import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.ws.response.BaseResponse
import com.norneno.domain.exception.CartNotArrayException
import com.norneno.domain.exception.ChainNotWorkException
import com.norneno.domain.exception.ClientFieldsException
import com.norneno.domain.exception.DebugErrorException
import com.norneno.domain.exception.DeprecatedApiException
import com.norneno.domain.exception.DeviceBlockedException
import com.norneno.domain.exception.DistrictsNotWorkException
import com.norneno.domain.exception.FindItemException
import com.norneno.domain.exception.FindLocationException
import com.norneno.domain.exception.FindOrderInLastDaysException
import com.norneno.domain.exception.FoodNotStockException
import com.norneno.domain.exception.IncorrectPhoneException
import com.norneno.domain.exception.InfoDeliveryException
import com.norneno.domain.exception.InitCaptchaException
import com.norneno.domain.exception.LimitConnectionsException
import com.norneno.domain.exception.LimitIntervalException
import com.norneno.domain.exception.PickupsNotWorkException
import com.norneno.domain.exception.PromocodeNotFindException
import com.norneno.domain.exception.ReferralCodeHaveOrdersException
import com.norneno.domain.exception.ReferralCodeNotFountException
import com.norneno.domain.exception.ReferralCodeRegistrationException
import com.norneno.domain.exception.ServerException
import com.norneno.domain.exception.SessionException
import com.norneno.domain.exception.SessionNotFountException
import com.norneno.domain.exception.UpdateBirthdayException
import com.norneno.domain.exception.UserBonusesException
import com.norneno.domain.exception.WorkTimeException
import com.norneno.domain.exception.WrongAccessKeyException
import com.norneno.domain.exception.WrongCaptchaException
import com.norneno.domain.exception.WrongSmsCodeException
import com.norneno.domain.utility.NorneNoCalendar
import com.norneno.domain.utility.NorneNoDateFormat
import app.display.Scheduler
import p1.ResourceStrings

object NorneNoServerFactory {
    /**
     * When the split gives 0 days, 1 minute and 30 seconds, the text is the minutes phrase, a
     * space and the seconds phrase, put inside the today template.
     */
    private fun getIntervalAccessMessage(seconds: String?): String {
        val seconds = seconds.orEmpty()
        // Default kept when the value is null or empty, or does not parse as a whole number.
        var secondsCount: Long = 60
        if (seconds.isNotEmpty()) {
            try {
                secondsCount = seconds.toLong()
            } catch (ignored: Exception) {
            }
        }
        var diffDays = 0
        var diffHours = 0
        var diffMinutes = 0
        var diffSeconds = 0

        val message: String?

        // splits the interval into days, hours, minutes and seconds
        Scheduler.splitSeconds(secondsCount) { days, hours, minutes, secs ->
            diffDays = days
            diffHours = hours
            diffMinutes = minutes
            diffSeconds = secs
        }

        // Under one day the largest non-zero unit picks the wording: hours alone, dropping minutes
        // and seconds; minutes with any leftover seconds; or seconds alone.
        if ((diffDays >= 0) && (diffDays < 1)) {
            if (diffHours > 0) {
                message = String.format(
                    ResourceStrings.getQuantityString(
                        R.string.plurals_hours_zero,
                        diffHours
                    ), diffHours
                )
                return String.format(
                    ResourceStrings.getString(R.string.error_interval_access_today),
                    message
                )
            } else if (diffMinutes > 0) {
                // The space and the seconds phrase are added only when seconds remain, so 2
                // minutes and 0 seconds gives the minutes phrase with no trailing space.
                val hasSeconds = diffSeconds > 0
                message = String.format(
                    ResourceStrings.getQuantityString(
                        R.string.plurals_minutes_zero,
                        diffMinutes
                    ), diffMinutes
                ) + (
                        if (hasSeconds) " " else ""
                        ) + (
                        if (hasSeconds)
                            String.format(
                                ResourceStrings.getQuantityString(
                                    R.string.plurals_seconds_zero,
                                    diffSeconds
                                ), diffSeconds
                            )
                        else
                            ""
                        )
                return String.format(
                    ResourceStrings.getString(R.string.error_interval_access_today),
                    message
                )
            } else {
                // Also reached for an input of "0", which formats zero seconds.
                message = String.format(
                    ResourceStrings.getQuantityString(
                        R.string.plurals_seconds_zero,
                        diffSeconds
                    ), diffSeconds
                )
                return String.format(
                    ResourceStrings.getString(R.string.error_interval_access_today),
                    message
                )
            }
        } else if (diffDays >= 1 && diffDays < 2) {
            // One day away gives the fixed tomorrow text and two days the day-after-tomorrow text,
            // both without a count.
            return ResourceStrings.getString(R.string.error_interval_access_tomorrow)
        } else if (diffDays >= 2 && diffDays < 3) {
            return ResourceStrings.getString(R.string.error_interval_access_after_tomorrow)
        } else {
            // Three or more days, and also a negative day count, give a date: now plus the whole
            // interval, formatted with the location date format. For example, 259200 seconds lands
            // three days ahead.
            val dayNow = NorneNoCalendar.getInstance()
            dayNow.timeInMillis = dayNow.timeInMillis + secondsCount * 1000L
            message = NorneNoDateFormat.getLocationDateFormat().format(dayNow.getTime())
            return String.format(ResourceStrings.getString(R.string.error_interval_access_day), message)
        }
    }

    /**
     * Returns the exception without throwing it. A response with no error has a null code and
     * lands in else, like any unmatched code, giving ServerException with the server message or an
     * empty string.
     */
    fun getException(response: BaseResponse<*>): Exception {
        var e: Exception
        when (response.getError()?.getCode()) {
            2 -> e = DeprecatedApiException()

            14, 102 -> e = FindLocationException()

            // The user id and phone come from the error variables and stay null when the variables
            // are missing.
            100 -> {
                e = DeviceBlockedException()
                val variables = response.getError()?.getVariables()
                e.setUserId(variables?.getUserId())
                e.setPhone(variables?.getPhone())
            }

            101 -> e = ChainNotWorkException()

            104 -> e = WorkTimeException()

            // A missing name turns into an empty string, as for code 107 below.
            108 ->
                e = FindItemException(response.getError()?.getVariables()?.getName() ?: "")

            //local debug msg
            111, 23, 6, 10, 11, 1, 16, 12 -> e = DebugErrorException(
                response.getError()!!.getCode().toString()
            )

            //session isn't found
            106, 119 -> e = SessionNotFountException()

            //isn't a array
            19 -> e = CartNotArrayException()

            134 -> e = SessionException()

            124 -> e = FindOrderInLastDaysException()

            // Field errors are read from the response itself rather than from its error object.
            7 -> e = ClientFieldsException(response.getFieldError())

            5 -> e = InfoDeliveryException()

            8 -> e = InitCaptchaException()

            9 -> e = WrongCaptchaException()

            21 -> e = LimitConnectionsException()

            3 -> {
                // getError() is non-null here, since a null error gives a null code, which cannot
                // match 3.
                val msg: String? = response.getError()!!.getServerMessage()
                e = WrongAccessKeyException(msg)
            }

            18 -> {
                // The raw seconds string is turned into ready-to-show text before it goes into the
                // exception.
                val secondsString = response.getError()?.getVariables()?.getSeconds()
                e = LimitIntervalException(getIntervalAccessMessage(secondsString))
            }

            105 -> e = WrongSmsCodeException()

            // The name defaults to empty and the counts to 0 when variables are missing.
            107 -> e = FoodNotStockException(
                response.getError()?.getVariables()?.getName() ?: "",
                response.getError()?.getVariables()?.getStockCount() ?: 0,
                response.getError()?.getVariables()?.getNeedCount() ?: 0
            )

            132 -> e = IncorrectPhoneException()

            138 -> e = UpdateBirthdayException()

            139 -> e = ReferralCodeNotFountException()

            135 -> e = ReferralCodeHaveOrdersException()

            140 -> e = ReferralCodeRegistrationException()

            // Codes 172, 173, 182 and 183 pass the server's own message through, which may be
            // null.
            172 -> e =
                PromocodeNotFindException(response.getError()?.getServerMessage())

            173 -> e =
                UserBonusesException(response.getError()?.getServerMessage())

            182 -> e =
                PickupsNotWorkException(response.getError()?.getServerMessage())

            183 -> e =
                DistrictsNotWorkException(response.getError()?.getServerMessage())

            else -> e = ServerException(
                response.getError()?.getServerMessage() ?: ""
            )
        }

        return e
    }
}
