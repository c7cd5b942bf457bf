/*
 * A () -> Unit callback that passes AppScreen.HOME with the shared screen state to
 * setCurrentScreen and then closes the drawer.
 */
package com.example.panicbutton

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShowHomeScreenAction(
    private val scope: CoroutineScope,
    private val currentScreen: MutableState<AppScreen>,
    private val drawerState: DrawerState
) : Function0<Unit> {
    override fun invoke() {
        setCurrentScreen(currentScreen, AppScreen.HOME)
        // The suspending close() needs a coroutine, so it is launched in scope rather than
        // awaited.
        scope.launch { drawerState.close() }
    }
}
