/*
 * Stores the picked folder's tree Uri through AppPrefs.saveTreeUri when run as a suspending
 * function value that takes a scope.
 */
package com.example.panicbutton

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class SavePickedFolderAction(
    private val prefs: AppPrefs,
    private val uri: Uri
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        prefs.saveTreeUri(uri)
    }
}
