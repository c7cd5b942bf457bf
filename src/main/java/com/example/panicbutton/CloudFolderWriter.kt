/*
 * Copies a local file into a user-chosen document tree through the Storage Access Framework.
 * persistTreePermission keeps the read and write grant across restarts, and copyFileToTree then
 * writes into that tree using its stored URI string.
 */
package com.example.panicbutton

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File

class CloudFolderWriter(private val context: Context) {
    fun persistTreePermission(uri: Uri) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        context.contentResolver.takePersistableUriPermission(uri, flags)
    }

    /**
     * Returns false on a blank URI, a missing source, an unusable tree or any thrown error. The
     * return false inside the runCatching lambda exits the whole function.
     */
    fun copyFileToTree(treeUriString: String, sourceFile: File): Boolean {
        if (treeUriString.isBlank() || !sourceFile.exists()) return false

        return runCatching {
            val treeUri = Uri.parse(treeUriString)
            val root = DocumentFile.fromTreeUri(context, treeUri) ?: return false
            // Reusing a same-named file and opening it with "wt" replaces its content instead of
            // making duplicates.
            val existing = root.findFile(sourceFile.name)
            val output = existing ?: root.createFile("audio/mp4", sourceFile.name) ?: return false
            context.contentResolver.openOutputStream(output.uri, "wt")?.use { out ->
                sourceFile.inputStream().use { input -> input.copyTo(out) }
            }
            true
        }.getOrDefault(false)
    }
}
