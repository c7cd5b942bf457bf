/*
 * A no-argument function object that passes its stored Context to
 * openAutostartOrBackgroundSettings.
 */
package com.example.panicbutton

import android.content.Context

class OpenAutostartOrBackgroundSettingsAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openAutostartOrBackgroundSettings(context)
    }
}
