/*
 * A () -> Unit callback that gives AppScreen.INSTRUCTIONS and the screen state to
 * setCurrentScreen, then starts closing the drawer.
 */
package com.example.panicbutton

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShowInstructionsScreenAction(
    private val scope: CoroutineScope,
    private val currentScreen: MutableState<AppScreen>,
    private val drawerState: DrawerState
) : Function0<Unit> {
    override fun invoke() {
        setCurrentScreen(currentScreen, AppScreen.INSTRUCTIONS)
        // close() is a suspend call, so it runs in a coroutine launched in scope and finishes
        // after invoke returns.
        scope.launch { drawerState.close() }
    }
}
