package com.norneno.data.dto.history

import java.util.Date

/** A step of an order's history: the status it reached and when. */
class OrderAction(val status: String = "", val date: Date? = null)
