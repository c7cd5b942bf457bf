/*
 * Exercises the Google Drive path against a local FakeDriveServer: connecting from the settings
 * screen, the upload helpers, and PanicService uploading a chunk and a location log.
 * GoogleDriveHelper is pointed at the fake server before each test and back at the default Drive
 * root afterwards. Token requests go through the ShadowGoogleAuthUtil shadow, and a Google account
 * is added to the AccountManager.
 */
package com.example.panicbutton

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.api.services.drive.Drive
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleAuthUtil::class])
class GoogleDriveTest {
    private val email = "user@example.com"
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(app)
    private val server = FakeDriveServer()
    /**
     * Reads the files of the only account the server holds; single() fails if Drive was used as
     * more than one account.
     */
    private val driveFiles get() = server.accounts.values.single()
    private val activities = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun setUp() {
        GoogleDriveHelper.driveRootUrl = server.rootUrl
        shadowOf(AccountManager.get(app)).addAccount(Account(email, "com.google"))
        // Each test starts with no stored Drive connection and no picked folder.
        runBlocking { prefs.clearGoogleDrive(); prefs.saveTreeUri(null) }
    }

    @After
    fun tearDown() {
        activities.forEach { it.close() }
        // Lets work already posted to the main looper finish before the server shuts down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        server.close()
        GoogleDriveHelper.driveRootUrl = Drive.DEFAULT_ROOT_URL
    }

    /**
     * Uses the real UI: it opens settings, taps the Drive button, answers the account chooser with
     * the test email, and returns once a new toast appears.
     */
    private fun connect(): Activity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { activities += it }.get()
        val ui = Ui(activity)
        ui.open("Налаштування")
        ui.click("Підключити Google Drive")
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The count is taken before the result is delivered, so the wait ends on this connect's
        // own toast, whether success or error.
        val toasts = ShadowToast.shownToastCount()
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email))
        waitUntil { ShadowToast.shownToastCount() > toasts }
        return activity
    }

    private fun saved() = runBlocking { prefs.settingsFlow.first() }

    @Test
    fun connectMakesFolderOnceAndSavesIt() {
        connect()
        val folder = driveFiles.single()
        assertEquals("PanicButton" to "application/vnd.google-apps.folder", folder.name to folder.mimeType)
        assertEquals(email to folder.id, saved().googleAccountEmail to saved().googleFolderId)
        // A second connect must reuse the folder: the server still holds one file and the saved id
        // is unchanged.
        val ui = Ui(connect())
        assertEquals(listOf(folder), driveFiles)
        assertEquals(folder.id, saved().googleFolderId)
        waitUntil { "Акаунт: $email" in ui.allText() }
    }

    @Test
    fun driveErrorIsToastedAndNothingSaved() {
        // With the server closed, the request fails with ConnectException. The connect action
        // toasts it by class name and catches it before anything is saved.
        server.close()
        connect()
        assertEquals(app.getString(R.string.google_error_prefix) + "ConnectException", ShadowToast.getTextOfLatestToast())
        assertEquals("" to "", saved().googleAccountEmail to saved().googleFolderId)
    }

    @Test
    fun uploadMakesNewFilesAndUpsertReplacesContent() = runBlocking {
        val folder = GoogleDriveHelper.ensureAppFolder(app, email)
        val clip = File(app.filesDir, "clip.m4a").apply { writeText("audio") }
        val first = GoogleDriveHelper.uploadLocalFile(app, email, folder, clip)
        // uploadLocalFile creates a new Drive file on every call, so the two ids differ and two
        // "audio" copies exist.
        assertNotEquals(first, GoogleDriveHelper.uploadLocalFile(app, email, folder, clip))
        // A quote and a backslash in the name exercise the q escaping.
        val log = File(app.filesDir, "it's\\log.txt")
        // upsertLocalFileByName replaces by name, so two writes leave a single file holding "two".
        for (text in listOf("one", "two")) {
            log.writeText(text)
            GoogleDriveHelper.upsertLocalFileByName(app, email, folder, log)
        }
        assertEquals(listOf("audio", "audio"), driveFiles.filter { it.name == clip.name }.map { String(it.content) })
        assertEquals(listOf("two"), driveFiles.filter { it.name == log.name }.map { String(it.content) })
        assertEquals(listOf(folder), driveFiles.filter { it.name == clip.name }.flatMap { it.parents }.distinct())
        // A blank email or a blank folder id returns null instead of uploading.
        assertNull(GoogleDriveHelper.uploadLocalFile(app, "", folder, clip))
        assertNull(GoogleDriveHelper.upsertLocalFileByName(app, email, "", log))
    }

    @Test
    fun panicServiceUploadsChunkAndLocationLog() {
        // Stores a Drive connection directly so the service has an account and folder to upload
        // to.
        runBlocking { prefs.saveGoogleDrive(email, GoogleDriveHelper.ensureAppFolder(app, email)) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val controller = Robolectric.buildService(PanicService::class.java, Intent().setAction(PanicService.ACTION_START))
            .create().startCommand(0, 1)
        val service = controller.get()
        waitUntil { service.currentFile != null }
        // The recorder writes nothing under Robolectric, so the test puts known bytes in the
        // chunk.
        service.currentFile!!.writeBytes(byteArrayOf(1, 2, 3))
        controller.withIntent(Intent().setAction(PanicService.ACTION_STOP)).startCommand(0, 2)
        fun content(suffix: String) = driveFiles.filter { it.name!!.endsWith(suffix) }.map { String(it.content) }
        // Stopping must produce one chunk upload and one log that already contains the STOP entry.
        waitUntil { content(".m4a").size == 1 && content(".txt").singleOrNull()?.contains("| STOP |") == true }
        assertEquals(listOf(String(byteArrayOf(1, 2, 3))), content(".m4a"))
        assertTrue(driveFiles.single { it.name!!.endsWith(".txt") }.name!!.startsWith("locations_log_"))
        assertTrue("| START |" in content(".txt").single())
        // Its location loop would otherwise log and upload again a minute later, in another test.
        controller.destroy()
    }
}
