package com.example.panicbutton

import androidx.compose.runtime.MutableState

/**
 * A function type, so it can be passed wherever a no-argument callback is expected.
 */
class ShowSmsPermissionHelpAction(
    private val showSmsPermissionHelp: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSmsPermissionHelp.value = true
    }
}
