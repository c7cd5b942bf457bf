/*
 * A () -> Unit callback that hands AppScreen.ABOUT and the screen state to setCurrentScreen, then
 * closes the drawer.
 */
package com.example.panicbutton

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShowAboutScreenAction(
    private val scope: CoroutineScope,
    private val currentScreen: MutableState<AppScreen>,
    private val drawerState: DrawerState
) : Function0<Unit> {
    override fun invoke() {
        setCurrentScreen(currentScreen, AppScreen.ABOUT)
        // close() suspends, so it runs in a new coroutine and invoke returns before closing
        // finishes.
        scope.launch { drawerState.close() }
    }
}
