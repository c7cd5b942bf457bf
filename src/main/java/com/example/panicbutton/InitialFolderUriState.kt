/*
 * Each call returns a new Compose state whose initial folder Uri text is empty.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object InitialFolderUriState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
