package com.norneno.data.dto.leftmenu

/** The app's screens and actions as menu entries. */
enum class MenuTypeItem {
    /**
     * Adding or moving a constant shifts the ordinals after it.
     */
    HEADER, PROFILE, LOCATION, MENU, SALE, BASKET, ORDER_HISTORY, REVIEWS, CHAT, NOTIFICATION,
    ABOUT, VACANCIES, PHONE, ABOUT_APP, SOCIALS, DEVELOPER_SETTINGS, ADDITIONAL
}
