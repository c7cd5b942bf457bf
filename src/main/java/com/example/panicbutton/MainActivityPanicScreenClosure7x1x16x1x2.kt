package com.example.panicbutton

import android.content.Context

/**
 * Tap handler that forwards the captured context to the battery optimization settings helper.
 */
class MainActivityPanicScreenClosure7x1x16x1x2(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openBatteryOptimizationSettings(context)
    }
}
