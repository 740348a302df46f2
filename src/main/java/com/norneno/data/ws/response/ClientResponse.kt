/*
 * The server reply whose data is one client record.
 */
package com.norneno.data.ws.response

import com.norneno.data.dto.Client

class ClientResponse : BaseResponse<Client>()
