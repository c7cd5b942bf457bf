// Stands in for Google sign-in: Play services' GoogleAuthUtil.getToken, which GoogleAccountCredential
// asks for the OAuth token. It issues a token for a "com.google" account the run put into
// AccountManager and keeps it there as that account's token for the scope.
package com.example.panicbutton

import android.accounts.AccountManager
import android.content.Context
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleAuthUtil::class)
class ShadowGoogleAuthUtil {
    companion object {
        @JvmStatic
        @Implementation
        fun getToken(context: Context, accountName: String?, scope: String): String {
            val accounts = AccountManager.get(context)
            val account = accounts.getAccountsByType("com.google").firstOrNull { it.name == accountName }
                ?: throw GoogleAuthException("BadUsername")
            return accounts.peekAuthToken(account, scope)
                ?: UUID.randomUUID().toString().also { accounts.setAuthToken(account, scope, it) }
        }
    }
}
