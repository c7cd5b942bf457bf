package com.example.panicbutton

import androidx.compose.runtime.MutableState

/**
 * Dismiss handler for the SMS permission help prompt; it only clears the flag.
 */
internal class MainActivityPanicScreenClosure5x1x1(
    private val showSmsPermissionHelpDelegate: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        setShowSmsPermissionHelp(showSmsPermissionHelpDelegate, false)
    }
}
