/*
 * A notice with a title, message and date; any may be null.
 */
package com.norneno.data.dto

import java.util.Date

class Notification(val title: String? = null, val message: String? = null, val date: Date? = null)
