/*
 * A () -> Unit callback that launches a request for only those permissions in permissionList not
 * yet granted, or shows a long toast when none are missing.
 */
package com.example.panicbutton

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class RequestPermissionsAction(
    private val permissionList: List<String>,
    private val permissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val showSmsPermissionHelp: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        setShowSmsPermissionHelp(showSmsPermissionHelp, false)
        // With a list of A and B where only B is granted, missing is [A] and only A goes to the
        // launcher.
        val missing = permissionList.filter {
            ContextCompat.checkSelfPermission(
                context,
                it
            ) != PackageManager.PERMISSION_GRANTED
        }
        // An empty permissionList also leads to the toast.
        if (missing.isNotEmpty()) {
            permissionsLauncher.launch(missing.toTypedArray())
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.permissions_all_granted),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
