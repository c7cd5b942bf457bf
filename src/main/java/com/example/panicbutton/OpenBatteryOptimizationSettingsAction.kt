/*
 * A no-argument function object that hands its stored Context to openBatteryOptimizationSettings.
 */
package com.example.panicbutton

import android.content.Context

class OpenBatteryOptimizationSettingsAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openBatteryOptimizationSettings(context)
    }
}
