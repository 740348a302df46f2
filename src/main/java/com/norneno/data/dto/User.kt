package com.norneno.data.dto

import com.norneno.data.dto.address.Address
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.LocationPref

/** What the customer typed into the order forms (sender, recipient, ...), kept for the next order. */
class User {
    /**
     * One value per field; typing a field again replaces its value.
     */
    private val data: MutableMap<TextDataModelName, String> = HashMap()
    private var senderPhoneFormatId: String? = null
    private var recipientPhoneFormatId: String? = null
    var address: Address = Address()

    fun getData(name: TextDataModelName): String? = data[name]

    /** A typed phone keeps the phone format chosen when it was typed. */
    fun setData(name: TextDataModelName, value: String) {
        data[name] = value
        // The format is read when the phone is typed, so a later change of LocationPref leaves a
        // stored phone's format as it was.
        if (name == TextDataModelName.SENDER_PHONE_NUMBER) senderPhoneFormatId = LocationPref.phoneFormatId
        if (name == TextDataModelName.RECIPIENT_PHONE_NUMBER) recipientPhoneFormatId = LocationPref.phoneFormatId
    }

    fun getSenderPhoneFormatId(): String? = senderPhoneFormatId

    fun getRecipientPhoneFormatId(): String? = recipientPhoneFormatId
}
