package com.norneno.data.dto.settings

/** The app's navigation: a side drawer or a bottom menu. */
enum class Template { SIDE_MENU, MENU_BOTTOM }
