package com.norneno.data.ws.response

import com.norneno.data.dto.geolocation.GeoAddress

/** The addresses of the city that match a search. */
class AddressSearchResponse : BaseResponse<List<GeoAddress>>()
