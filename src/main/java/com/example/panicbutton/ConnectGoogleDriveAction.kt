/*
 * Connects a Google Drive account when run as a suspending function value. It asks
 * GoogleDriveHelper for the app folder id, stores the email and folder id in AppPrefs, then shows
 * a long success toast. Any exception goes to the catch block instead, which shows a long toast
 * naming the exception's class.
 */
package com.example.panicbutton

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConnectGoogleDriveAction(
    private val context: Context,
    private val accountEmail: String,
    private val prefs: AppPrefs
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Ensures the app folder exists for the selected account.
            val folderId = GoogleDriveHelper.ensureAppFolder(context, accountEmail)

            // Persist connection details locally.
            prefs.saveGoogleDrive(accountEmail, folderId)

            // Toasts must be shown on the main thread, so invoke can be called from a background
            // dispatcher.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    context,
                    context.getString(R.string.google_connected_folder_created),
                    Toast.LENGTH_LONG
                ).show()
            }
        } catch (e: Exception) {
            // If ensureAppFolder throws, nothing is saved.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    context,
                    context.getString(R.string.google_error_prefix) + e.javaClass.simpleName,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
