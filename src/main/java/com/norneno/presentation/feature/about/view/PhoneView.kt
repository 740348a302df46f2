/*
 * Shows a single phone number on a rounded shadow card and dials it when the card is tapped.
 * setPhone must be called before any tap does something, because it sets the text and the click
 * listener together. If no activity can dial, the error is only logged and the user sees no
 * message, unlike a failed route on the about screen.
 */
package com.norneno.presentation.feature.about.view

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.NorneNo.Spb1000Obedov.R
import com.crashlytics.CrashlyticsManager
import com.norneno.presentation.base.view.shadowRoundedView.ShadowRoundedView

import app.display.PhoneDialer

import extensions.bindView

class PhoneView @JvmOverloads constructor(context: Context,
                                          attrs: AttributeSet? = null,
                                          defStyleAttr: Int = 0
) : ShadowRoundedView(context, attrs, defStyleAttr) {
    private val phoneTextView by bindView<TextView>(R.id.about_phone_text)

    fun setPhone(phone: String) {
        phoneTextView.text = phone
        setOnClickListener { dialPhone(phone, it) }
    }

    /**
     * The phone is captured when setPhone runs, so a later setPhone replaces both the text and the
     * number that gets dialled.
     */
    private fun dialPhone(phone: String, view: View) = try {
        PhoneDialer.dial(context, phone)
    } catch (e: ActivityNotFoundException) {
        CrashlyticsManager.logThrowable(e)
    }
}
