package com.example.panicbutton

import androidx.compose.runtime.MutableState

/**
 * Opens the SMS permission help by flipping the shared flag; repeated taps just set it true again.
 */
class MainActivityPanicScreenClosure7x1x16x1x1x1(
    private val showSmsPermissionHelp: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSmsPermissionHelp.value = true
    }
}
