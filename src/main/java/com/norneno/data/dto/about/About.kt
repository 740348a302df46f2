package com.norneno.data.dto.about

/** The shop's "about" text, as HTML. */
class About(val information: String? = null)
