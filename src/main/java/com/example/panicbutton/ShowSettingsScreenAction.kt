/*
 * A () -> Unit callback that passes AppScreen.SETTINGS and the shared screen state to
 * setCurrentScreen, then closes the drawer.
 */
package com.example.panicbutton

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShowSettingsScreenAction(
    private val scope: CoroutineScope,
    private val currentScreen: MutableState<AppScreen>,
    private val drawerState: DrawerState
) : Function0<Unit> {
    override fun invoke() {
        setCurrentScreen(currentScreen, AppScreen.SETTINGS)
        // Launched in scope because close() suspends, so the drawer may still be closing after
        // invoke returns.
        scope.launch { drawerState.close() }
    }
}
