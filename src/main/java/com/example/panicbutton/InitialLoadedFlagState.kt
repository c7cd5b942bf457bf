/*
 * Each call gives a fresh Compose state flag that starts as false, meaning not loaded.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object InitialLoadedFlagState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
