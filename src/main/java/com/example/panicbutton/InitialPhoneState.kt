/*
 * Returns a new Compose state for the phone text, starting as an empty string.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object InitialPhoneState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
