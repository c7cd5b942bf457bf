/*
 * A () -> Unit callback whose every call passes the shared state and false to
 * setShowSmsPermissionHelp.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState

internal class DismissSmsPermissionHelpAction(
    private val showSmsPermissionHelp: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        setShowSmsPermissionHelp(showSmsPermissionHelp, false)
    }
}
