/*
 * Holds a Context and, when invoked, passes it to openNotificationSettings.
 */
package com.example.panicbutton

import android.content.Context

class OpenNotificationSettingsAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openNotificationSettings(context)
    }
}
