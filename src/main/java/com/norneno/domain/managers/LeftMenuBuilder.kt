/*
 * Builds a new, ordered list of side-menu entries on each call, using the stored user, location
 * and regional settings and the bold-icon setting. With forAdditional set, the list starts with a
 * HEADER entry and leaves out profile, location, the activity menu, sales and the basket. In that
 * mode order history is added only when offers are not in the menu. The entries from reviews
 * onward are added in the same order in both modes, and each one has its own condition. Every icon
 * uses its bold drawable when the bold setting is on, and at the end every item is flagged bold as
 * well.
 */
package com.norneno.domain.managers

import android.content.Context
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.leftmenu.LeftMenuBasketItem
import com.norneno.data.dto.leftmenu.MenuItem
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import p1.ActivityFieldHelper
import p1.ContextUtils
import p1.ResourceStrings

object LeftMenuBuilder {

    fun build(context: Context, forAdditional: Boolean): List<MenuItem> {
        val regionalSettings = SettingsPref.getRegionalSettings()
        // options is null when regional settings or their info are missing, and the "== true"
        // checks below then treat reviews and vacancies as turned off.
        val options = regionalSettings?.info?.options
        // Read once, so every icon choice and the final isBold pass agree for the whole list.
        val isBoldMenu = SettingsPref.isBoldTextIconsInSideMenu()
        val data = mutableListOf<MenuItem>()

        if (forAdditional)
            // The header has an empty title and icon 0, so it carries no text or drawable of its
            // own.
            data.add(MenuItem(MenuTypeItem.HEADER, "", 0))

        // Shows the client's name when one is stored; otherwise it falls back to the generic
        // profile string.
        val profileTitle = UserPref.client?.name ?: ResourceStrings.getString(R.string.side_profile)
        val profileIcon =
            if (isBoldMenu) R.drawable.side_profile_bold else R.drawable.side_profile
        val profile = MenuItem(MenuTypeItem.PROFILE, profileTitle, profileIcon)
        // The profile item is built in both modes but added to the list only outside additional
        // mode.
        if (!forAdditional)
            data.add(profile)

        if (!forAdditional) {
            if (LocationPref.showLocationsInMenu()) {
                val locationTitle =
                    LocationPref.city?.name ?: ResourceStrings.getString(R.string.location_city)
                val locationIcon =
                    if (isBoldMenu) R.drawable.side_geolocation_bold else R.drawable.side_geolocation
                data.add(MenuItem(MenuTypeItem.LOCATION, locationTitle, locationIcon))
            }
        }

        if (!forAdditional) {
            // The activity field is read separately for the title and for the icon, and both
            // depend on that stored value.
            val menuTitle = ResourceStrings.getString(
                ActivityFieldHelper.getActivityFieldNameRes(SettingsPref.getActivityField())
            )
            val menuIcon =
                ActivityFieldHelper.getActivityFieldIconRes(SettingsPref.getActivityField(), isBoldMenu)
            data.add(MenuItem(MenuTypeItem.MENU, menuTitle, menuIcon))
        }

        // Sales gets its own entry only outside additional mode, and only when offers are not
        // already shown in the menu.
        if (!SettingsPref.isOffersInMenu() && !forAdditional) {
            val saleTitle = ResourceStrings.getString(R.string.title_sales)
            val saleIcon = if (isBoldMenu) R.drawable.side_sale_bold else R.drawable.side_sale
            data.add(MenuItem(MenuTypeItem.SALE, saleTitle, saleIcon))
        }

        if (!forAdditional) {
            val cartTitle = ResourceStrings.getString(R.string.title_basket)
            val cartIcon = if (isBoldMenu) R.drawable.side_cart_bold else R.drawable.side_cart
            // The basket uses the LeftMenuBasketItem subtype rather than a plain MenuItem.
            data.add(LeftMenuBasketItem(cartTitle, cartIcon))
        }

        // The condition reduces to !forAdditional || !isOffersInMenu(). History is dropped only in
        // additional mode while offers are in the menu.
        if (!forAdditional || (forAdditional && !SettingsPref.isOffersInMenu())) {
            val historyTitle = ResourceStrings.getString(R.string.title_order_history)
            val historyIcon =
                if (isBoldMenu) R.drawable.side_history_bold else R.drawable.side_history
            data.add(MenuItem(MenuTypeItem.ORDER_HISTORY, historyTitle, historyIcon))
        }

        if (options?.isSupportFeedback == true) {
            val reviewsTitle = ResourceStrings.getString(R.string.title_reviews)
            val reviewsIcon =
                if (isBoldMenu) R.drawable.side_feedback_bold else R.drawable.side_feedback
            data.add(MenuItem(MenuTypeItem.REVIEWS, reviewsTitle, reviewsIcon))
        }

        // The chat entry appears only when the regional settings define a chat object.
        if (regionalSettings?.chat != null) {
            val chatTitle = ResourceStrings.getString(R.string.support_chat)
            val chatIcon = if (isBoldMenu) R.drawable.side_chat_bold else R.drawable.side_chat
            data.add(MenuItem(MenuTypeItem.CHAT, chatTitle, chatIcon))
        }

        val notificationTitle = ResourceStrings.getString(R.string.title_notifications)
        val notificationIcon =
            if (isBoldMenu) R.drawable.side_notification_bold else R.drawable.side_notification
        data.add(MenuItem(MenuTypeItem.NOTIFICATION, notificationTitle, notificationIcon))

        val aboutTitle = ResourceStrings.getString(R.string.title_about)
        val aboutIcon = if (isBoldMenu) R.drawable.side_about_bold else R.drawable.side_about
        data.add(MenuItem(MenuTypeItem.ABOUT, aboutTitle, aboutIcon))

        if (options?.vacanciesEnabled == true) {
            val vacanciesTitle = ResourceStrings.getString(R.string.vacancies)
            val vacanciesIcon =
                if (isBoldMenu) R.drawable.side_vacancies_bold else R.drawable.side_vacancies
            data.add(MenuItem(MenuTypeItem.VACANCIES, vacanciesTitle, vacanciesIcon))
        }
        val phone = LocationPref.baseBranch()?.phone
        // The call entry needs a non-empty base-branch phone and a device that can place calls; a
        // null or "" phone skips it.
        if (phone?.isNotEmpty() == true && ContextUtils.isCallAvailable(context)) {
            val callTitle = ResourceStrings.getString(R.string.title_call_us)
            val callIcon = if (isBoldMenu) R.drawable.side_call_bold else R.drawable.side_call
            data.add(MenuItem(MenuTypeItem.PHONE, callTitle, callIcon))
        }

        val aboutAppTitle = ResourceStrings.getString(R.string.about_app)
        val aboutAppIcon =
            if (isBoldMenu) R.drawable.side_app_about_bold else R.drawable.side_app_about
        data.add(MenuItem(MenuTypeItem.ABOUT_APP, aboutAppTitle, aboutAppIcon))

        val isHaveSocials = regionalSettings?.info?.socialNetwork?.isHaveSomeSocial == true
        if (isHaveSocials)
            // SOCIALS is a placeholder entry with an empty title and icon 0, added last when any
            // social network is configured.
            data.add(MenuItem(MenuTypeItem.SOCIALS, "", 0))

        if (isBoldMenu)
            // The flag is also set on the HEADER and SOCIALS placeholders.
            data.forEach {
                it.isBold = true
            }
        return data
    }
}
