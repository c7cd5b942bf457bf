package com.example.panicbutton

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Forwards its arguments in the same order to panicScreenCheckForUpdates. It is suspend, so it
 * must be called from a coroutine.
 */
suspend fun checkForUpdatesAction(
    context: Context,
    isCheckingUpdate: MutableState<Boolean>,
    updateStatusText: MutableState<String>,
    remoteVersionInfo: MutableState<RemoteVersionInfo?>,
    updateAvailable: MutableState<Boolean>,
) {
    panicScreenCheckForUpdates(
        context,
        isCheckingUpdate,
        updateStatusText,
        remoteVersionInfo,
        updateAvailable,
    )
}

suspend fun panicScreenCheckForUpdates(
    context: Context,
    isCheckingUpdate: MutableState<Boolean>,
    updateStatusText: MutableState<String>,
    remoteVersionInfo: MutableState<RemoteVersionInfo?>,
    updateAvailable: MutableState<Boolean>,
): Unit = TODO("update check")
