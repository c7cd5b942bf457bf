/*
 * Runs PanicService under Robolectric with location services and SMS subscription shadowed. It
 * checks the SMS text, location logs, recording chunks, copies into a picked document tree, the
 * foreground notification and the mic test statuses. Each case saves PanicSettings and sets
 * permissions through run(), starts the service with an intent, then waits for the status the
 * service writes to AppPrefs. The picked folder is an app-private directory exposed as a tree URI
 * through FolderProvider, so copies can be checked as plain files.
 */
package com.example.panicbutton

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.SEND_SMS
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.provider.DocumentsContract
import android.telephony.SmsManager
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.Shadows.shadowOf

/**
 * Instrumenting the gms location package lets ShadowLocationServices replace it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class, ShadowSmsSubscription::class], instrumentedPackages = ["com.google.android.gms.location"])
class PanicServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val folder = app.getDir("picked", 0)
    /**
     * Lists the local log directory; the !! fails if no log has been written.
     */
    private val logs get() = File(app.getExternalFilesDir(null), "panic_logs").listFiles()!!

    private fun status() = runBlocking { AppPrefs(app).settingsFlow.first().serviceStatus }

    private fun intent(action: String) = Intent(app, PanicService::class.java).setAction(action)

    /**
     * Denies all three permissions these tests use, then grants only the ones passed, so earlier
     * calls leave nothing behind. It returns the controller after create and the first start
     * command.
     */
    private fun run(action: String, settings: PanicSettings, vararg granted: String): ServiceController<PanicService> {
        runBlocking { AppPrefs(app).save(settings) }
        shadowOf(app).denyPermissions(RECORD_AUDIO, SEND_SMS, ACCESS_FINE_LOCATION)
        shadowOf(app).grantPermissions(*granted)
        return Robolectric.buildService(PanicService::class.java, intent(action)).create().startCommand(0, 1)
    }

    /** Starts an alarm that copies into [tree] and waits for its first chunk. */
    private fun recordInto(tree: Uri): Pair<ServiceController<PanicService>, File> {
        val alarm = run(PanicService.ACTION_START, PanicSettings(driveTreeUri = tree.toString()), RECORD_AUDIO)
        // Only the microphone is granted, so the SMS step reports the missing permission. Seeing
        // that status together with a chunk file means the alarm has reached recording.
        waitUntil(15_000) { status() == "Немає дозволу на SMS" && alarm.get().currentFile != null }
        // Robolectric's MediaRecorder writes nothing: the bytes a microphone would give.
        return alarm to alarm.get().currentFile!!.apply { writeBytes(byteArrayOf(1, 2, 3)) }
    }

    @Test
    fun startTextsThePositionLogsItAndRecordsUnderTheNotification() {
        // A fixed fused position makes the SMS and the log carry 50.45 and 30.52.
        ShadowLocationServices.position = Location("fused").apply { latitude = 50.45; longitude = 30.52 }
        val template = "Мене зупинили, потрібна допомога. Я тут: {map} (широта {lat}, довгота {lon}). Зателефонуйте мені."
        val settings = PanicSettings("+380501112233", template, FolderProvider.tree(folder).toString())
        val alarm = run(PanicService.ACTION_START, settings, RECORD_AUDIO, SEND_SMS, ACCESS_FINE_LOCATION)
        val service = alarm.get()
        waitUntil(15_000) { status() == "SMS відправлено" && service.currentFile != null }

        val sms = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals("+380501112233", sms.destinationAddress)
        // The message is long enough to be split into several parts. Joined, they must equal the
        // template with {map} turned into a maps link and {lat} and {lon} into the coordinates.
        assertTrue(sms.parts.size > 1)
        assertEquals(template.replace("{map}", "https://maps.google.com/?q=50.45,30.52")
            .replace("{lat}", "50.45").replace("{lon}", "30.52"), sms.parts.joinToString(""))
        val log = logs.single()
        // The log holds one START line with coordinates and link, and it is copied unchanged into
        // the picked folder.
        assertTrue(log.readLines().single().endsWith(" | START | lat=50.45 | lon=30.52 | https://maps.google.com/?q=50.45,30.52"))
        assertEquals(log.readText(), File(folder, log.name).readText())
        assertEquals("panic_audio", service.currentFile!!.parentFile!!.name)

        // The service must have gone foreground with the app's notification title, text and
        // channel name.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.service_notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.service_notification_text), notification.extras.getString(Notification.EXTRA_TEXT))
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)
        assertEquals(app.getString(R.string.service_channel_name), channel.name)
        alarm.destroy()
    }

    @Test
    fun startWithoutSmsPermissionNumberOrPosition() {
        ShadowLocationServices.position = null
        // A number without SEND_SMS stops at the permission check. A blank number with SEND_SMS
        // reports that no number is set.
        var alarm = run(PanicService.ACTION_START, PanicSettings("+380501112233"), ACCESS_FINE_LOCATION)
        waitUntil(15_000) { status() == "Немає дозволу на SMS" }
        alarm.destroy()
        alarm = run(PanicService.ACTION_START, PanicSettings(" "), SEND_SMS)
        waitUntil(15_000) { status() == "Номер для SMS не вказаний" }
        alarm.destroy()
        // With no position, every START entry says unknown and keeps only the bare maps link.
        assertTrue(logs.all { " | START | lat=невідомо | lon=невідомо | https://maps.google.com\n" in it.readText() })
    }

    @Test
    fun stopLogsAndCopiesTheLastChunk() {
        val (alarm, chunk) = recordInto(FolderProvider.tree(folder))
        // Stopping must log STOP, copy both the log and the last chunk byte for byte, and stop the
        // service itself.
        alarm.withIntent(intent(PanicService.ACTION_STOP)).startCommand(0, 2)
        waitUntil(15_000) { status() == "Запис зупинено" && shadowOf(alarm.get()).isStoppedBySelf }
        val log = logs.single()
        assertTrue(log.readLines().last().contains(" | STOP | "))
        assertEquals(log.readText(), File(folder, log.name).readText())
        assertArrayEquals(chunk.readBytes(), File(folder, chunk.name).readBytes())
        assertTrue(shadowOf(alarm.get()).isStoppedBySelf)
        alarm.destroy()

        // A stop while the recorder waits for the Bluetooth link leaves no recorder holding the microphone.
        val bluetooth = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()
        shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(listOf(bluetooth))
        val late = run(PanicService.ACTION_START, PanicSettings(preferExternalMic = true), RECORD_AUDIO)
        waitUntil(15_000) { late.get().currentFile != null }
        late.withIntent(intent(PanicService.ACTION_STOP)).startCommand(0, 2)
        waitUntil(15_000) { shadowOf(late.get()).isStoppedBySelf }
        // Gives any late recorder start time to happen before the field is checked.
        Thread.sleep(2_000)
        // Reads the service's private recorder field by reflection; it must be null.
        assertNull(PanicService::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(late.get()))
        late.destroy()
    }

    @Test
    fun destroyOrAFailedCopyStillEndsTheRecording() {
        val tree = FolderProvider.tree(folder)
        val (destroyed, savedChunk) = recordInto(tree)
        // Destroying the service without a stop must still copy the chunk and set the
        // not-recording status.
        destroyed.destroy()
        waitUntil(15_000) { status() == "Запис не йде" && File(folder, savedChunk.name).exists() }
        assertArrayEquals(savedChunk.readBytes(), File(folder, savedChunk.name).readBytes())

        val (alarm, chunk) = recordInto(tree)
        // Every write to this stream throws, so copying the chunk to its document URI in the tree
        // fails.
        val fullDisk = object : OutputStream() { override fun write(b: Int) = throw IOException("No space left on device") }
        shadowOf(app.contentResolver).registerOutputStream(DocumentsContract.buildDocumentUriUsingTree(tree, File(folder, chunk.name).path), fullDisk)
        alarm.withIntent(intent(PanicService.ACTION_STOP)).startCommand(0, 2)
        // The stop still ends with the stopped status and a self-stop, despite the failed copy.
        waitUntil(15_000) { status() == "Запис зупинено" && shadowOf(alarm.get()).isStoppedBySelf }
        alarm.destroy()
    }

    @Test
    fun micTestNamesTheMicrophone() {
        // Without RECORD_AUDIO, the mic test ends in its error status.
        var test = run(PanicService.ACTION_TEST_MIC, PanicSettings())
        waitUntil(15_000) { status() == "Помилка тесту мікрофона" }
        test.destroy()

        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        // A wired headset input with preferExternalMic on makes the status name the wired headset.
        shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(listOf(headset))
        test = run(PanicService.ACTION_TEST_MIC, PanicSettings(preferExternalMic = true), RECORD_AUDIO)
        waitUntil(15_000) { status() == "Тест мікрофона: провідна гарнітура" }
        // A second TEST_MIC while one is running returns START_NOT_STICKY, and a stop then
        // interrupts the test.
        assertEquals(Service.START_NOT_STICKY, test.get().onStartCommand(intent(PanicService.ACTION_TEST_MIC), 0, 3))
        test.withIntent(intent(PanicService.ACTION_STOP)).startCommand(0, 2)
        waitUntil(15_000) { status() == "Тест мікрофона перервано" }
        test.destroy()

        // The headset is still listed, but with preferExternalMic off the test reports the phone
        // microphone.
        test = run(PanicService.ACTION_TEST_MIC, PanicSettings(), RECORD_AUDIO)
        waitUntil(15_000) { status() == "Тест завершено: мікрофон телефону" }
        test.destroy()
    }
}
