/*
 * Shop options from the server, each null when the reply omits it.
 */
package com.norneno.data.dto.settings

class OptionsSettings(
    val geolocationMode: Boolean? = null,
    val dialogDeliveryMethod: Boolean? = null,
    val captchaEnabled: Boolean? = null,
    val clientAuthorizationRequired: Boolean? = null
)
