package com.example.panicbutton

import android.content.Context
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.FileContent
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GoogleDriveHelper {
    companion object {

        private const val APP_FOLDER_NAME = "PanicButton"

        // Drive server the client talks to; tests point it at a loopback stand-in.
        var driveRootUrl: String = Drive.DEFAULT_ROOT_URL

        /**
         * Builds a new client on every call. The DRIVE_FILE scope limits access to files and
         * folders this app created or opened.
         */
        fun getDriveService(context: Context, accountEmail: String): Drive {
            val credential = GoogleAccountCredential.usingOAuth2(
                context,
                listOf(DriveScopes.DRIVE_FILE)
            )
            // Picks which signed-in Google account the OAuth token is requested for.
            credential.selectedAccountName = accountEmail

            return Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                GsonFactory.getDefaultInstance(),
                credential
            )
                .setApplicationName("PanicButton")
                .setRootUrl(driveRootUrl)
                .build()
        }

        /**
         * Returns the id of a non-trashed folder with this name, creating one if none is found. If
         * several match, the first one listed wins.
         */
        suspend fun ensureAppFolder(context: Context, accountEmail: String): String =
            withContext(Dispatchers.IO) {
                val drive = getDriveService(context, accountEmail)
                // The name match is not limited to a parent folder, so a folder with this name
                // anywhere in the visible Drive counts.
                val query =
                    "mimeType='application/vnd.google-apps.folder' and trashed=false and name='$APP_FOLDER_NAME'"

                val result = drive.files()
                    .list()
                    .setQ(query)
                    .setSpaces("drive")
                    .setFields("files(id,name)")
                    .execute()

                val existing = result.files?.firstOrNull()
                // An entry without a usable id counts as not found, so a new folder is created.
                if (!existing?.id.isNullOrBlank()) {
                    existing!!.id
                } else {
                    val folderMetadata = com.google.api.services.drive.model.File()
                    folderMetadata.name = APP_FOLDER_NAME
                    folderMetadata.mimeType = "application/vnd.google-apps.folder"

                    val created = drive.files().create(folderMetadata)
                        .setFields("id,name")
                        .execute()

                    created.id
                }
            }

        /**
         * Always creates a new Drive file, so uploading the same name twice gives two files.
         * Returns null if the local file is missing or the folder or account is blank. Drive
         * errors are thrown, not turned into null.
         */
        suspend fun uploadLocalFile(
            context: Context,
            accountEmail: String,
            folderId: String,
            localFile: File
        ): String? = withContext(Dispatchers.IO) {
            if (!localFile.exists()) return@withContext null
            if (folderId.isBlank()) return@withContext null
            if (accountEmail.isBlank()) return@withContext null

            val drive = getDriveService(context, accountEmail)

            val metadata = com.google.api.services.drive.model.File()
            metadata.name = localFile.name
            metadata.parents = listOf(folderId)

            val mimeType = guessMimeType(localFile)
            val mediaContent = FileContent(mimeType, localFile)

            val uploaded = drive.files().create(metadata, mediaContent)
                .setFields("id,name,webViewLink")
                .execute()

            uploaded.id
        }
        /**
         * Replaces the content of the first same-named file in the folder, or creates one if there
         * is none.
         */
        suspend fun upsertLocalFileByName(
            context: Context,
            accountEmail: String,
            folderId: String,
            localFile: File
        ): String? = withContext(Dispatchers.IO) {
            if (!localFile.exists()) return@withContext null
            if (folderId.isBlank()) return@withContext null
            if (accountEmail.isBlank()) return@withContext null

            val drive = getDriveService(context, accountEmail)

            // Drive query strings escape backslashes and single quotes with a backslash
            val safeName = localFile.name.replace("\\", "\\\\").replace("'", "\\'")
            val query = "'$folderId' in parents and trashed=false and name='$safeName'"

            val existing = drive.files().list()
                .setQ(query)
                .setSpaces("drive")
                .setFields("files(id,name)")
                .execute()
                .files
                ?.firstOrNull()

            val mimeType = guessMimeType(localFile)
            val mediaContent = FileContent(mimeType, localFile)

            if (existing?.id != null) {
                // Null metadata keeps the existing name and parents and replaces only the content.
                val updated = drive.files().update(existing.id, null, mediaContent)
                    .setFields("id,name,webViewLink")
                    .execute()
                updated.id
            } else {
                val metadata = com.google.api.services.drive.model.File()
                metadata.name = localFile.name
                metadata.parents = listOf(folderId)

                val created = drive.files().create(metadata, mediaContent)
                    .setFields("id,name,webViewLink")
                    .execute()
                created.id
            }
        }
        /**
         * Matches the extension case-insensitively, so "clip.M4A" gives "audio/mp4". Any other
         * extension is sent as generic binary.
         */
        private fun guessMimeType(file: File): String {
            return when {
                file.name.lowercase().endsWith(".m4a") -> "audio/mp4"
                file.name.lowercase().endsWith(".mp3") -> "audio/mpeg"
                file.name.lowercase().endsWith(".txt") -> "text/plain"
                else -> "application/octet-stream"
            }
        }
    }
}
