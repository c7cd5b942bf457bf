/*
 * Fetches a JSON version descriptor over HTTP and compares its versionCode with the installed
 * package's version code. It reports the result through Compose MutableState holders that the
 * caller owns. checkForUpdatesAction only forwards to panicScreenCheckForUpdates. The network read
 * runs on Dispatchers.IO, while the package lookup and state writes run in the caller's coroutine
 * context. JSON and IO failures become status text, and remoteVersionInfo then keeps its earlier
 * value.
 */
package com.example.panicbutton

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Takes the same parameters as panicScreenCheckForUpdates and passes them through unchanged.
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

/** Address of the published build's version info: JSON with the fields of RemoteVersionInfo. */
var updateInfoUrl = "https://example.com/panicbutton/version.json"

suspend fun panicScreenCheckForUpdates(
    context: Context,
    isCheckingUpdate: MutableState<Boolean>,
    updateStatusText: MutableState<String>,
    remoteVersionInfo: MutableState<RemoteVersionInfo?>,
    updateAvailable: MutableState<Boolean>,
) {
    isCheckingUpdate.value = true
    // Reset before the request so that a failed check does not leave a stale true from an earlier
    // run.
    updateAvailable.value = false
    updateStatusText.value = "Перевірка оновлень..."
    try {
        val info = withContext(Dispatchers.IO) {
            val conn = URL(updateInfoUrl).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                // A non-200 status is raised as JSONException, so it reaches the "invalid
                // response" branch rather than the "unavailable" one.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) throw JSONException("код відповіді ${conn.responseCode}")
                // Malformed JSON, or a missing versionCode, versionName or apkUrl, throws
                // JSONException; a missing changelog gives an empty string.
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                RemoteVersionInfo(
                    json.getInt("versionCode"),
                    json.getString("versionName"),
                    json.getString("apkUrl"),
                    json.optString("changelog"),
                )
            } finally {
                // Runs whether parsing succeeds or throws, so the connection is released on every
                // path out of the block.
                conn.disconnect()
            }
        }
        val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
        // On API 28 and later longVersionCode is used; older releases only offer the int
        // versionCode.
        val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode else pkg.versionCode.toLong()
        remoteVersionInfo.value = info
        // A strict comparison: remote 15 against installed 14 gives true, while an equal or lower
        // remote code gives false.
        updateAvailable.value = info.versionCode > installed
        updateStatusText.value =
            if (updateAvailable.value) "Доступна нова версія ${info.versionName}"
            else "У вас встановлена остання версія (${pkg.versionName})"
    } catch (e: JSONException) {
        updateStatusText.value = "Помилка: некоректна відповідь сервера оновлень (${e.message})"
    } catch (e: IOException) {
        updateStatusText.value = "Помилка: сервер оновлень недоступний (${e.message})"
    } finally {
        // In finally, so the progress flag clears on success, on either caught error and on any
        // exception that propagates.
        isCheckingUpdate.value = false
    }
}
