package com.norneno.data.dto.settings

import com.norneno.data.dto.ActivityField

/** The shop's look from the server: template, menu and catalog options, side-menu colours. */
class ThemeSettings(
    val template: Template? = null,
    val defaultImage: String? = null,
    val backgroundImage: String? = null,
    val radiusBlur: Int? = null,
    val bottomMenuShowTitles: Boolean? = null,
    val bottomMenuBold: Boolean? = null,
    val boldTextSideMenu: Boolean? = null,
    val fieldOfActivity: ActivityField? = null,
    val catalog: Catalog? = null,
    val colorScheme: ColorScheme? = null
) {
    /** [itemsImageRatio] as "w:h"; [maxRowDescription] a number as text. */
    class Catalog(
        val horizontalCategories: Boolean? = null,
        val itemsInTwoColumns: Boolean? = null,
        val itemsImageRatio: String? = null,
        val maxRowDescription: String? = null
    )

    /**
     * Side-menu text and background colours as the server's strings; null when not sent. Nothing
     * here checks their format.
     */
    class ColorScheme(val sideMenuTextColor: String? = null, val sideMenuBackgroundColor: String? = null)
}
