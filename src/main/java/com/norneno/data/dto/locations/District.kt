package com.norneno.data.dto.locations

import com.norneno.data.dto.BaseBranch
import com.norneno.data.dto.delivery.DeliverySettings

/** A delivery zone of a city, served by one branch. */
class District(val name: String? = null, val deliveryInfo: DeliverySettings? = null) : BaseBranch()
