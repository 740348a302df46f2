/*
 * A mutable holder with no logic of its own; the fields mirror theme, catalog and offer settings,
 * and all colours are kept as text.
 */
package com.norneno.data.pref

import com.norneno.data.dto.ActivityField

/** The developer settings' overrides of the server's theme and catalog settings; null = no override. */
class DevSettings {
    /**
     * The template name as text, unlike the server's Template enum.
     */
    var template: String? = null
    var showTitlesBottomMenu: Boolean? = null
    var boldTextIconsBottomMenu: Boolean? = null
    var boldTextIconsSideMenu: Boolean? = null
    var activityField: ActivityField? = null
    var offersInMenu: Boolean? = null
    var offersTitles: Boolean? = null
    var horizontalCategories: Boolean? = null
    var itemsInTwoColumns: Boolean? = null
    var imageRatio: String? = null
    var maxRowDescription: String? = null
    var sideMenuColor: String? = null
    var sideMenuBackgroundColor: String? = null
    var accentColor: String? = null
}
