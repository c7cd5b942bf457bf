/*
 * Each invocation creates a separate Compose state holding an empty message string.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object InitialMessageState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
