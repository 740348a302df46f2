package com.norneno.data.dto.settings

/** The analytics services the server turns on, kept as the server sends them. */
class AnalyticsSettings
