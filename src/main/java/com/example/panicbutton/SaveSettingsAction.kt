/*
 * When invoked, launches a coroutine on the given scope that builds a PanicSettings from the
 * form's state holders, saves it through AppPrefs, then shows a long toast. The state is read when
 * the coroutine body runs, not at the moment invoke is called.
 */
package com.example.panicbutton

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SaveSettingsAction(
    private val scope: CoroutineScope,
    private val prefs: AppPrefs,
    private val context: Context,
    private val phone: MutableState<String>,
    private val message: MutableState<String>,
    private val folderUri: MutableState<String>,
    private val chunk: MutableState<String>,
    private val liveSettings: State<PanicSettings>,
    private val preferExternalMic: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Blank fields get defaults before saving: a chunk of "  " becomes "2", and a blank
        // message becomes the message_hint string. A blank phone or folder URI is saved unchanged.
        scope.launch {
            // Service status and Google fields come from the live settings, the rest from the form
            val settings =
                PanicSettings(
                    contactNumber = phone.value,
                    messageTemplate = message.value.ifBlank { context.getString(R.string.message_hint) },
                    driveTreeUri = folderUri.value,
                    chunkMinutes = chunk.value.ifBlank { "2" },
                    serviceStatus = liveSettings.value.serviceStatus,
                    googleAccountEmail = liveSettings.value.googleAccountEmail,
                    googleFolderId = liveSettings.value.googleFolderId,
                    preferExternalMic = preferExternalMic.value,
                )
            prefs.save(settings)
            // Runs only after save returns, so a throwing save shows no toast.
            Toast.makeText(
                context,
                context.getString(R.string.status_saved),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
