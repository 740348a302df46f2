package com.norneno.domain.exception

// The typed errors of the shop server: NorneNoServerFactory builds them from a reply's error code,
// PresentationErrorProcessor shows them. A message, where there is one, is the text to show.

class DeprecatedApiException : Exception()
class FindLocationException : Exception()
class ChainNotWorkException : Exception()
class WorkTimeException : Exception()
/**
 * The message is the food's name.
 */
class FindItemException(name: String) : Exception(name)
/**
 * Carries the server code as its message.
 */
class DebugErrorException(code: String) : Exception(code)
class SessionNotFountException : Exception()
class CartNotArrayException : Exception()
class SessionException : Exception()
class FindOrderInLastDaysException : Exception()
class InfoDeliveryException : Exception()
class InitCaptchaException : Exception()
class WrongCaptchaException : Exception()
class LimitConnectionsException : Exception()
/**
 * The message may be null; there is then no text to show.
 */
class WrongAccessKeyException(message: String?) : Exception(message)
class LimitIntervalException(message: String) : Exception(message)
class WrongSmsCodeException : Exception()
/**
 * The message is name; stockCount and needCount travel as fields.
 */
class FoodNotStockException(val name: String, val stockCount: Int, val needCount: Int) : Exception(name)
class IncorrectPhoneException : Exception()
class UpdateBirthdayException : Exception()
class ReferralCodeNotFountException : Exception()
class ReferralCodeHaveOrdersException : Exception()
class ReferralCodeRegistrationException : Exception()
/**
 * This and the next three may carry a null message.
 */
class PromocodeNotFindException(message: String?) : Exception(message)
class UserBonusesException(message: String?) : Exception(message)
class PickupsNotWorkException(message: String?) : Exception(message)
class DistrictsNotWorkException(message: String?) : Exception(message)
/**
 * Its message is never null.
 */
class ServerException(message: String) : Exception(message)

/** A client request answered without a client. */
class ClientNoFoundException : Exception()

/** A menu that holds no foods. */
class EmptyFoodException : Exception()

/** A reply that is no server reply at all (no connection, not the envelope); the message says why. */
class UnknownException(message: String?) : Exception(message)
