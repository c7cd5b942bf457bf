/*
 * Keeps the app's settings in one Preferences DataStore file and exposes them as a stream of
 * PanicSettings values. Each read maps the stored keys to fields and fills in defaults for keys
 * never written. save writes every field at once, while the narrower setters change only the tree
 * URI, the status text or the Drive pair. Each write runs in a DataStore edit transaction, so
 * settingsFlow collectors see the new values once it commits.
 */
package com.example.panicbutton

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * This is a top-level delegate, so every AppPrefs instance shares a single DataStore for this file
 * name.
 */
val Context.dataStore by preferencesDataStore(name = "panic_button_prefs")

class AppPrefs(private val context: Context) {
    private val phoneKey = stringPreferencesKey("phone")
    private val messageKey = stringPreferencesKey("message")
    private val treeUriKey = stringPreferencesKey("tree_uri")
    private val chunkKey = stringPreferencesKey("chunk_minutes")
    private val statusKey = stringPreferencesKey("service_status")
    private val googleAccountEmailKey = stringPreferencesKey("google_account_email")
    private val googleFolderIdKey = stringPreferencesKey("google_folder_id")
    private val preferExternalMicKey = booleanPreferencesKey("prefer_external_mic")

    // This is a cold flow that emits again on every committed change. A missing key falls back to
    // empty text, the built-in template or status text, chunk "2", or false.
    val settingsFlow: Flow<PanicSettings> = context.dataStore.data.map { prefs ->
        PanicSettings(
            contactNumber = prefs[phoneKey].orEmpty(),
            messageTemplate = prefs[messageKey] ?: "У мене проблема. Мене зупинили. Моє місцезнаходження: {map}",
            driveTreeUri = prefs[treeUriKey].orEmpty(),
            chunkMinutes = prefs[chunkKey] ?: "2",
            serviceStatus = prefs[statusKey] ?: "Запис не йде",
            googleAccountEmail = prefs[googleAccountEmailKey].orEmpty(),
            googleFolderId = prefs[googleFolderIdKey].orEmpty(),
            preferExternalMic = prefs[preferExternalMicKey] ?: false
        )
    }

    // Overwrites all eight keys in one transaction, so the stored values then match settings
    // exactly.
    suspend fun save(settings: PanicSettings) {
        context.dataStore.edit { prefs ->
            prefs[phoneKey] = settings.contactNumber
            prefs[messageKey] = settings.messageTemplate
            prefs[treeUriKey] = settings.driveTreeUri
            prefs[chunkKey] = settings.chunkMinutes
            prefs[statusKey] = settings.serviceStatus
            prefs[googleAccountEmailKey] = settings.googleAccountEmail
            prefs[googleFolderIdKey] = settings.googleFolderId
            prefs[preferExternalMicKey] = settings.preferExternalMic
        }
    }

    // A null URI is stored as empty text, which settingsFlow reads back the same as an unset key.
    suspend fun saveTreeUri(uri: Uri?) {
        context.dataStore.edit { preferences ->
            preferences[treeUriKey] = uri?.toString().orEmpty()
        }
    }

    suspend fun setServiceStatus(status: String) {
        context.dataStore.edit { prefs ->
            prefs[statusKey] = status
        }
    }

    suspend fun saveGoogleDrive(accountEmail: String, folderId: String) {
        context.dataStore.edit { prefs ->
            prefs[googleAccountEmailKey] = accountEmail
            prefs[googleFolderIdKey] = folderId
        }
    }

    // Writes empty strings instead of removing the keys, so readers get the same empty values
    // either way.
    suspend fun clearGoogleDrive() {
        context.dataStore.edit { prefs ->
            prefs[googleAccountEmailKey] = ""
            prefs[googleFolderIdKey] = ""
        }
    }
}
