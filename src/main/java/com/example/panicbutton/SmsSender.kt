/*
 * Sends one text to one number, splitting long text into parts, with a fixed SMS_SENT broadcast as
 * the sent callback.
 */
package com.example.panicbutton

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager

class SmsSender(private val context: Context) {
    fun send(number: String, message: String) {
        // A blank number makes the call return without sending anything.
        if (number.isBlank()) return
        val sentIntent = PendingIntent.getBroadcast(
            context,
            1001,
            Intent("SMS_SENT"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val smsManager = SmsManager.getDefault()
        // Text longer than one SMS is divided and sent as parts, which arrive as one message.
        val parts = smsManager.divideMessage(message)
        if (parts.size > 1) {
            // All parts share one sent intent, so each part reports through the same broadcast; no
            // delivery reports are requested.
            smsManager.sendMultipartTextMessage(number, null, parts, ArrayList(parts.map { sentIntent }), null)
        } else {
            smsManager.sendTextMessage(number, null, message, sentIntent, null)
        }
    }
}
