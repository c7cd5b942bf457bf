/*
 * Holds a Context and, when invoked, passes it to openAppDetailsSettings.
 */
package com.example.panicbutton

import android.content.Context

class OpenAppDetailsSettingsAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openAppDetailsSettings(context)
    }
}
