package com.norneno.data.dto.settings

import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.TextData

/**
 * The chain's regional settings: form fields by group, shop options, bonuses, pre-orders and the
 * payment types an order may take ("cash", "card", "online", "google_pay").
 */
data class RegionalSettings(
    val fields: Map<PersonalFields, List<TextData>>? = null,
    val info: Info? = null,
    val bonusesSettings: BonusesSettings? = null,
    val preOrderSettings: PreOrderSettings? = null,
    val chat: Any? = null,
    val paymentTypes: List<String>? = null
) {
    /**
     * Each block and each switch may be null when the server leaves it out.
     */
    class Info(val options: Options? = null, val cart: Cart? = null, val socialNetwork: SocialNetwork? = null)

    /**
     * Shop-wide switches; a null flag means the server did not send it.
     */
    class Options(
        val phoneMask: Boolean? = null,
        val orderCountdown: Boolean? = null,
        val isBlockApp: Boolean? = null,
        val isSupportFeedback: Boolean? = null,
        val vacanciesEnabled: Boolean? = null,
        val promoCode: Boolean? = null,
        val specialOfferOptions: SpecialOfferOptions? = null
    )

    class SpecialOfferOptions(val offersAsSeparateSection: Boolean? = null, val showTitleMenu: Boolean? = null)

    /** [leadTime]: show the basket's lead time; [notice]: a note shown in the basket. */
    class Cart(val leadTime: Boolean? = null, val notice: String? = null)

    class SocialNetwork(val links: Map<String, String>? = null) {
        /**
         * False for a null map, an empty one, or only blank links.
         */
        val isHaveSomeSocial: Boolean get() = links.orEmpty().values.any { it.isNotBlank() }
    }

    class BonusesSettings(
        val enable: Boolean? = null,
        val referralEnable: Boolean? = null,
        val showReports: Boolean? = null,
        val hideAccrual: Boolean? = null,
        val ruleSettings: RuleSettings? = null
    )

    class RuleSettings(val accrual: Accrual? = null)

    /**
     * [itemsPercent]: the share of an item's price paid back as bonuses; [decrease]: bonuses paid
     * lower that base; [withdraw]: an order paid with bonuses still earns bonuses.
     */
    class Accrual(
        val itemsPercent: Double? = null,
        val decrease: Boolean? = null,
        val withdraw: Boolean? = null,
        val registrationBalance: Double? = null,
        val feedback: Double? = null,
        val referral: Referral? = null
    )

    class Referral(val inviter: Double? = null, val invited: Double? = null, val percent: Double? = null)

    /**
     * Gson can leave a group's list null despite the non-null type, hence the null check; e.g.
     * {g1: [a, unnamed], g2: null} becomes {g1: [a]}, and a null map stays null.
     */
    companion object {
        /** Drops the fields the server sent without a name, and groups without a list. */
        fun fixFields(fields: Map<PersonalFields, List<TextData>>?): Map<PersonalFields, List<TextData>>? =
            fields?.filterValues { it != null }?.mapValues { (_, list) -> list.filter { !it.name.isNullOrEmpty() } }
    }
}
