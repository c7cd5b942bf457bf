package com.example.panicbutton

import androidx.compose.runtime.MutableState

/**
 * Opens the SMS permission help by flipping the shared flag; repeated taps just set it true again.
 * A function type, so it can be passed wherever a no-argument callback is expected.
 */
class ShowSmsPermissionHelpAction(
    private val showSmsPermissionHelp: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSmsPermissionHelp.value = true
    }
}
