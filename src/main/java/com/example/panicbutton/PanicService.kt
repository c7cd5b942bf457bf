/*
 * A foreground service for an alarm session. Starting it records audio in back-to-back chunks,
 * logs the position once a minute and sends one SMS with the position. Each finished chunk, and
 * the growing location log, is copied to a document-tree folder and to Google Drive. A separate
 * mic-test action records five seconds and then stops itself. onStartCommand dispatches the
 * actions, and startWorkflow launches the chunk and location loops in serviceScope. stopSelfSafely
 * cancels those loops, flushes the last chunk and the log, and calls stopSelf, and onDestroy then
 * does the final cleanup. The loops share isRunning, isTestMode, recorder and currentFile.
 */
package com.example.panicbutton

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.telephony.SmsManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.copyTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The service is started and stopped only through intents handled in onStartCommand. onBind
 * returns null, so nothing can bind to it.
 */
class PanicService : Service() {
    companion object {
        const val ACTION_START = "com.example.panicbutton.START"
        const val ACTION_STOP = "com.example.panicbutton.STOP"
        const val ACTION_TEST_MIC = "com.example.panicbutton.TEST_MIC"
        private const val CHANNEL_ID = "panic_record_channel"
        private const val NOTIFICATION_ID = 101
        /**
         * The length of one location tick. Tick n is due at the session start plus n times this
         * value.
         */
        private const val LOCATION_LOG_INTERVAL_MS = 60_000L
        private const val TAG = "PanicService"
    }

    /**
     * Every loop and upload runs in this scope, so cancelling it in onDestroy ends the chunk and
     * location loops together. Only onDestroy's final cleanup runs outside it, so that cancel does
     * not stop it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * The recorder that currently holds the microphone, or null. Only startRecordingToFile sets it
     * and only stopRecordingSafely clears it, and a new recording always stops the old one first.
     */
    private var recorder: MediaRecorder? = null
    /**
     * It is read by loops on IO threads and cleared by stopSelfSafely on the main thread, so it is
     * volatile to make the clear visible to the loops.
     */
    @Volatile private var isRunning = false
    /**
     * It selects the cleanup branch in both stopSelfSafely and onDestroy. Test mode does no log
     * writes or uploads.
     */
    private var isTestMode = false
    private var chunkJob: Job? = null
    /**
     * When true, onDestroy keeps the status already written, such as a test result or an error,
     * instead of writing its idle text.
     */
    private var keepLastStatusOnDestroy = false
    /**
     * The file being recorded now. It is set to null after its upload, so a second call to
     * stopAndUploadCurrentChunk (stop, then onDestroy) finds nothing and uploads nothing twice.
     */
    internal var currentFile: File? = null
    private var locationJob: Job? = null
    private var currentLocationLogFile: File? = null
    /**
     * These upload targets are copied from settings once in startWorkflow. The test workflow never
     * loads them, and a blank value disables that upload path.
     */
    private var currentTreeUriString: String = ""
    private var googleAccountEmail: String = ""
    private var googleFolderId: String = ""
    /**
     * The time stamp taken at the session start, which names the single location log used for the
     * whole session.
     */
    private var sessionStamp: String = ""
    private var preferExternalMic: Boolean = false
    /**
     * The text shown in status messages, updated by resolveMicConfig on each recording start.
     */
    private var currentMicSourceLabel: String = "мікрофон телефону"
    internal var locationHelper: LocationHelper? = null
    /**
     * The last non-null coordinates seen. The TRACK and STOP log entries use them, so a tick with
     * no new fix repeats the previous position.
     */
    var lastKnownGoodLat: Double? = null
    var lastKnownGoodLon: Double? = null
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * The final cleanup runs in a fresh scope launched before serviceScope is cancelled, so the
     * cancel does not stop it. It finishes after super.onDestroy has returned.
     */
    override fun onDestroy() {
        CoroutineScope(Dispatchers.IO).launch {
            if (isTestMode) {
                runCatching { stopRecordingSafely() }
            } else {
                runCatching { stopAndUploadCurrentChunk() }
                runCatching { uploadCurrentLocationLog() }
                runCatching { locationHelper?.stopLocationUpdates() }
            }
            // It writes the idle status unless a test result or error was kept on purpose.
            if (!keepLastStatusOnDestroy) {
                AppPrefs(applicationContext)
                    .setServiceStatus("Запис не йде")
            }
        }
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * A null intent, which comes from a system restart under START_STICKY, is treated like
     * ACTION_START. An unknown action returns START_STICKY without starting anything.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when(intent?.action)
        {
            ACTION_TEST_MIC -> {
                if (!isRunning) {
                    startForeground(NOTIFICATION_ID, buildNotification())
                    startMicTestWorkflow()
                }

                // A test request never interrupts a running recording. It is ignored while
                // isRunning is true. A running test is not sticky: a restart would bring a null
                // intent, which starts the alarm.
                return if (isTestMode) START_NOT_STICKY else START_STICKY
            }

            ACTION_STOP ->
            {
                stopSelfSafely()
                return START_NOT_STICKY
            }

            // It falls through to the shared start code below.
            ACTION_START, null -> Unit

            else -> return START_STICKY
        }
        // A repeated start while a session is running only returns START_STICKY, so no second set
        // of loops is launched.
        if (!isRunning) {
            startForeground(NOTIFICATION_ID, buildNotification())
            startWorkflow()
        }
        return START_STICKY
    }

    /**
     * It records five seconds to a fixed test file and then stops the service. A failed start
     * writes an error status and stops at once.
     */
    private fun startMicTestWorkflow() {
        isRunning = true
        isTestMode = true
        keepLastStatusOnDestroy = false

        serviceScope.launch {
            // Only the mic preference is loaded. The upload targets stay blank, so the test file
            // is never uploaded.
            preferExternalMic = AppPrefs(applicationContext).settingsFlow.first().preferExternalMic
            val testFile = createTestFile()
            currentFile = testFile

            AppPrefs(applicationContext)
                .setServiceStatus("Підготовка тесту мікрофона...")

            val started = startRecordingToFile(testFile)
            if (!started) {
                // The error status is kept, so onDestroy does not overwrite it with its idle text.
                keepLastStatusOnDestroy = true
                AppPrefs(applicationContext)
                    .setServiceStatus("Помилка тесту мікрофона")
                isRunning = false
                isTestMode = false
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return@launch
            }

            AppPrefs(applicationContext)
                .setServiceStatus("Тест мікрофона: $currentMicSourceLabel")

            // The test length. ACTION_STOP during this delay goes through the test branch of
            // stopSelfSafely.
            delay(5_000)

            stopRecordingSafely()
            keepLastStatusOnDestroy = true
            AppPrefs(applicationContext)
                .setServiceStatus("Тест завершено: $currentMicSourceLabel")

            isRunning = false
            isTestMode = false
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * The order here is: load settings, set up location, write and upload a START entry, send the
     * SMS, then launch the location loop and the chunk loop as children of this coroutine.
     */
    private fun startWorkflow() {
        isRunning = true
        isTestMode = false
        keepLastStatusOnDestroy = false
        serviceScope.launch {
            val prefs = AppPrefs(applicationContext)
            prefs.setServiceStatus("Запуск...")
            val settings = prefs.settingsFlow.first()
            currentTreeUriString = settings.driveTreeUri
            googleAccountEmail = settings.googleAccountEmail
            googleFolderId = settings.googleFolderId
            preferExternalMic = settings.preferExternalMic

            Log.d(TAG, "startWorkflow: account=$googleAccountEmail folderId=$googleFolderId preferExternalMic=$preferExternalMic")

            // One stamp per session, so every START, TRACK and STOP entry goes into the same log
            // file.
            sessionStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            currentLocationLogFile = createLocationLogFile(sessionStamp)

            val hasFine = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            val hasCoarse = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)

            if (hasFine || hasCoarse) {
                locationHelper = LocationHelper(applicationContext).also {
                    // A primed fix is taken before updates start. It gives the SMS a position even
                    // when latestLocation is still null.
                    it.primeCurrentLocation()?.let { loc ->
                        lastKnownGoodLat = loc.latitude
                        lastKnownGoodLon = loc.longitude
                    }
                    it.startLocationUpdates()
                }
            }

            // The latest update is preferred. When it is still null, the primed fix kept in
            // lastKnownGood fills the SMS, although the START log entry then records unknown
            // coordinates.
            val startLoc = locationHelper?.latestLocation
            if (startLoc != null) {
                lastKnownGoodLat = startLoc.latitude
                lastKnownGoodLon = startLoc.longitude
            }

            appendLocationToLog(
                lat = startLoc?.latitude,
                lon = startLoc?.longitude,
                tag = "START"
            )
            // It is uploaded right away, so the remote copy exists before the first tick, one
            // interval later.
            uploadCurrentLocationLog()

            sendSmsIfPossible(
                settings = settings,
                lat = startLoc?.latitude ?: lastKnownGoodLat,
                lon = startLoc?.longitude ?: lastKnownGoodLon
            )

            val scheduleStartMs = System.currentTimeMillis()
            // Logs the position once per interval, counted from the session start
            locationJob = launch {
                var tick = 1L
                while (isActive && isRunning) {
                    // Targets are counted from scheduleStartMs, not from the last wake-up, so slow
                    // uploads do not make ticks drift. For example, with tick 2 due at 120000 ms
                    // and the current time at 70000 ms after the start, the delay is 50000 ms.
                    val nextAt = scheduleStartMs + tick * LOCATION_LOG_INTERVAL_MS
                    // A tick already overdue gets a delay of 0 and runs at once.
                    delay((nextAt - System.currentTimeMillis()).coerceAtLeast(0L))
                    val location = locationHelper?.latestLocation
                    if (location != null) {
                        lastKnownGoodLat = location.latitude
                        lastKnownGoodLon = location.longitude
                    }
                    // It writes the last known position even when this tick brought no new fix.
                    appendLocationToLog(lastKnownGoodLat, lastKnownGoodLon, "TRACK")
                    uploadCurrentLocationLog()
                    tick++
                }
            }

            // For example, "5" gives 300000 ms. "0" is raised to 1, giving 60000 ms. "abc" parses
            // to null and falls back to 2, giving 120000 ms.
            val chunkMinutes = settings.chunkMinutes.toIntOrNull()?.coerceAtLeast(1) ?: 2
            val chunkMillis = chunkMinutes * 60_000L
            // Records consecutive audio chunks and uploads each one when it is finished
            chunkJob = launch {
                while (isActive && isRunning) {
                    val chunkFile = createChunkFile()
                    currentFile = chunkFile
                    // A failed start ends only the chunk loop, while the location loop keeps
                    // running.
                    if (!startRecordingToFile(chunkFile)) break
                    delay(chunkMillis)
                    // The upload runs inside the loop before the next chunk starts, so no audio is
                    // captured while it runs.
                    stopAndUploadCurrentChunk()
                }
            }
        }
    }

    /**
     * It stops early with a status message when the SMS permission or the contact number is
     * missing. Send errors are caught and written to the status, so the workflow goes on.
     */
    private suspend fun sendSmsIfPossible(
        settings: PanicSettings,
        lat: Double?,
        lon: Double?
    ) {
        val prefs = AppPrefs(applicationContext)
        if (!hasPermission(Manifest.permission.SEND_SMS)) {
            prefs.setServiceStatus("Немає дозволу на SMS")
            return
        }
        if (settings.contactNumber.isBlank()) {
            prefs.setServiceStatus("Номер для SMS не вказаний")
            return
        }
        // With both coordinates the link carries them as a query. If either is null it is the bare
        // maps address.
        val mapLink = if (lat != null && lon != null) "https://maps.google.com/?q=$lat,$lon" else "https://maps.google.com"
        // The template placeholders {map}, {lat} and {lon} are filled in, and a null coordinate
        // becomes the unknown text.
        val message = settings.messageTemplate
            .replace("{map}", mapLink)
            .replace("{lat}", lat?.toString() ?: "невідомо")
            .replace("{lon}", lon?.toString() ?: "невідомо")
        try {
            val smsManager = SmsManager.getDefault()
            // A message longer than one SMS is split into parts and sent as a multipart message.
            val parts = smsManager.divideMessage(message)
            if (parts.size > 1) {
                smsManager.sendMultipartTextMessage(settings.contactNumber, null, ArrayList(parts), null, null)
            } else {
                smsManager.sendTextMessage(settings.contactNumber, null, message, null, null)
            }
            prefs.setServiceStatus("SMS відправлено")
        } catch (e: Exception) {
            Log.e(TAG, "SMS error", e)
            prefs.setServiceStatus("Помилка SMS: " + e::class.java.simpleName + ": " + (e.message ?: "без тексту"))
        }
    }

    /**
     * The name is stamped to the second from the current time, in the app's external files folder.
     */
    internal fun createChunkFile(): File {
        val dir = File(getExternalFilesDir(null), "panic_audio")
        if (!dir.exists()) dir.mkdirs()
        val fileName = "panic_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.m4a"
        return File(dir, fileName)
    }

    private fun createTestFile(): File {
        val dir = File(getExternalFilesDir(null), "panic_test")
        if (!dir.exists()) dir.mkdirs()
        // Every test writes to this same path.
        return File(dir, "test_mic.m4a")
    }

    private fun createLocationLogFile(sessionStamp: String): File {
        val dir = File(getExternalFilesDir(null), "panic_logs")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "locations_log_$sessionStamp.txt")
    }

    /**
     * It does nothing before a session has created the log. Each call appends one line of the form
     * time, tag, lat, lon and maps link, separated by bars.
     */
    internal fun appendLocationToLog(lat: Double?, lon: Double?, tag: String) {
        val file = currentLocationLogFile ?: return
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val line = if (lat != null && lon != null) {
            val mapLink = "https://maps.google.com/?q=$lat,$lon"
            "$time | $tag | lat=$lat | lon=$lon | $mapLink\n"
        } else {
            "$time | $tag | lat=невідомо | lon=невідомо | https://maps.google.com\n"
        }
        file.appendText(line)
    }

    /**
     * It returns false when the permission is missing or any step throws. On success the new
     * recorder is stored in recorder.
     */
    internal fun startRecordingToFile(file: File): Boolean {
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) return false
        // The previous recorder is released first, so only one recorder holds the microphone at a
        // time.
        stopRecordingSafely()
        return runCatching {
            // The context constructor exists only from Android 12 (API 31). Older versions use the
            // no-argument constructor.
            val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(applicationContext) else MediaRecorder()
            val micConfig = resolveMicConfig(mediaRecorder)
            currentMicSourceLabel = micConfig.label
            mediaRecorder.apply {
                setAudioSource(micConfig.audioSource)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(96000)
                setOutputFile(file.absolutePath)
                // A recorder that fails to prepare or start is released, so it does not hold the
                // microphone.
                runCatching { prepare(); start() }.onFailure { release() }.getOrThrow()
            }
            recorder = mediaRecorder
            // A stop that came while this recorder was starting found none to release, so it is
            // released here.
            if (!isRunning) stopRecordingSafely()
        }.onFailure { throwable ->
            Log.e(TAG, "Record start error", throwable)
        }.isSuccess
    }

    /**
     * It picks the audio source and may change the system audio mode. Bluetooth SCO is tried
     * first, then a wired or USB mic, then the built-in mic. Every non-Bluetooth branch resets
     * routing, so a mode left from an earlier Bluetooth recording is undone.
     */
    private fun resolveMicConfig(mediaRecorder: MediaRecorder): MicConfig {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        if (!preferExternalMic) {
            resetAudioRouting(audioManager)
            return MicConfig(MediaRecorder.AudioSource.MIC, "мікрофон телефону")
        }

        val inputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        val bluetoothDevice = inputDevices.firstOrNull {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        }
        val wiredMicDevice = inputDevices.firstOrNull {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_USB_DEVICE
        }

        return when {
            bluetoothDevice != null -> {
                runCatching {
                    // SCO needs the communication mode. The sleep gives the link time to come up
                    // before the recorder is prepared, and it blocks this IO thread for 1200 ms.
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    audioManager.startBluetoothSco()
                    audioManager.isBluetoothScoOn = true
                    Thread.sleep(1200)
                }
                // setPreferredDevice exists only from API 28, so older versions use the routing
                // set above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    runCatching { mediaRecorder.setPreferredDevice(bluetoothDevice) }
                }
                MicConfig(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    "Bluetooth мікрофон"
                )
            }
            wiredMicDevice != null -> {
                resetAudioRouting(audioManager)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    runCatching { mediaRecorder.setPreferredDevice(wiredMicDevice) }
                }
                MicConfig(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    if (wiredMicDevice.type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                        "провідна гарнітура"
                    } else {
                        "зовнішній мікрофон"
                    }
                )
            }
            else -> {
                resetAudioRouting(audioManager)
                MicConfig(MediaRecorder.AudioSource.MIC, "мікрофон телефону")
            }
        }
    }

    /**
     * It is safe to call with no recorder, and the audio routing is reset either way.
     */
    private fun stopRecordingSafely() {
        if (recorder == null) {
            resetAudioRouting(getSystemService(AUDIO_SERVICE) as AudioManager)
            return
        }
        // Each step is wrapped on its own, so a failing stop, for example after too little audio
        // was recorded, does not skip release.
        runCatching { recorder?.stop() }
        runCatching { recorder?.reset() }
        runCatching { recorder?.release() }
        resetAudioRouting(getSystemService(AUDIO_SERVICE) as AudioManager)
        recorder = null
    }

    private fun resetAudioRouting(audioManager: AudioManager) {
        runCatching { audioManager.stopBluetoothSco() }
        runCatching { audioManager.isBluetoothScoOn = false }
        runCatching { audioManager.mode = AudioManager.MODE_NORMAL }
    }

    /**
     * The recorder is stopped first so the file is finalized. The chunk goes to the tree folder
     * and then to Drive, and currentFile is cleared afterwards.
     */
    internal suspend fun stopAndUploadCurrentChunk() {
        stopRecordingSafely()
        val file = currentFile ?: return
        if (file.exists()) {
            uploadChunk(file, currentTreeUriString)
            uploadChunkToGoogleDrive(file)
        }
        currentFile = null
    }

    /**
     * It does nothing when the tree URI is blank or cannot be parsed, or when the folder or file
     * cannot be created. A new document is created on every call.
     */
    private suspend fun uploadChunk(sourceFile: File, treeUriString: String) {
        if (!sourceFile.exists() || treeUriString.isBlank()) return
        val treeUri = runCatching { treeUriString.toUri() }.getOrNull() ?: return
        val folder = DocumentFile.fromTreeUri(this, treeUri) ?: return
        val destination = folder.createFile("audio/mp4", sourceFile.name) ?: return
        // A failed copy is logged, not thrown, so the Drive upload still runs.
        runCatching { contentResolver.openOutputStream(destination.uri)?.use { output -> sourceFile.inputStream().use { input -> input.copyTo(output) } } }
            .onFailure { throwable -> Log.e(TAG, "SAF chunk copy error", throwable); return }
        // It is reached only when the copy did not throw.
        AppPrefs(applicationContext).setServiceStatus("Файл збережено")
    }

    /**
     * It is skipped unless both the account and the folder id are set. A failure is written to the
     * status and not rethrown.
     */
    private suspend fun uploadChunkToGoogleDrive(sourceFile: File) {
        if (!sourceFile.exists()) return
        if (googleAccountEmail.isBlank()) return
        if (googleFolderId.isBlank()) return

        try {
            GoogleDriveHelper.uploadLocalFile(applicationContext, googleAccountEmail, googleFolderId, sourceFile)
            AppPrefs(applicationContext).setServiceStatus("Аудіо завантажено на Google Drive")
        } catch (e: Exception) {
            Log.e(TAG, "Google Drive audio upload error", e)
            AppPrefs(applicationContext)
                .setServiceStatus("Помилка Google Drive: " + e::class.java.simpleName + ": " + (e.message ?: "без тексту"))
        }
    }

    /**
     * It re-sends the whole log file on each call. The Drive path and the tree-folder path run
     * independently, and each is skipped when its target is blank.
     */
    internal suspend fun uploadCurrentLocationLog() {
        val file = currentLocationLogFile ?: return
        if (!file.exists()) return

        if (!googleAccountEmail.isBlank() && !googleFolderId.isBlank()) {
            try {
                GoogleDriveHelper.upsertLocalFileByName(
                    context = applicationContext,
                    accountEmail = googleAccountEmail,
                    folderId = googleFolderId,
                    localFile = file
                )
                AppPrefs(applicationContext).setServiceStatus("Лог координат оновлено на Google Drive")
            } catch (e: Exception) {
                Log.e(TAG, "Location log upload error", e)
                AppPrefs(applicationContext).setServiceStatus(
                    "Помилка логу координат: " +
                        e::class.java.simpleName + ": " + (e.message ?: "без тексту")
                )
            }
        }

        if (currentTreeUriString.isNotBlank()) {
            runCatching {
                val treeUri = currentTreeUriString.toUri()
                val folder = DocumentFile.fromTreeUri(this, treeUri) ?: return@runCatching
                // An existing file with the same name is reused, so the folder holds one copy of
                // the log per session.
                val destination = folder.listFiles().firstOrNull { it.name == file.name }
                    ?: folder.createFile("text/plain", file.name)
                destination ?: return@runCatching
                // The "wt" mode truncates the file before writing, so the copy is replaced by the
                // full current log and not appended to.
                contentResolver.openOutputStream(destination.uri, "wt")?.use { output ->
                    file.inputStream().use { input -> input.copyTo(output) }
                }
            }.onFailure { throwable ->
                Log.e(TAG, "SAF location log copy error", throwable)
            }
        }
    }

    /**
     * It is the handler for ACTION_STOP. The loops are cancelled at once and the remaining work is
     * done in a new coroutine, which ends by calling stopSelf.
     */
    internal fun stopSelfSafely() {
        // It is cleared before the jobs are cancelled, so a recorder that finishes starting after
        // this point is released by the check in startRecordingToFile.
        isRunning = false
        chunkJob?.cancel()
        chunkJob = null
        locationJob?.cancel()
        locationJob = null
        locationHelper?.stopLocationUpdates()

        // A test is only stopped and reported as interrupted. Nothing is logged or uploaded.
        if (isTestMode) {
            serviceScope.launch {
                stopRecordingSafely()
                keepLastStatusOnDestroy = true
                AppPrefs(applicationContext)
                    .setServiceStatus("Тест мікрофона перервано")
                isTestMode = false
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            return
        }

        serviceScope.launch {
            appendLocationToLog(
                lat = lastKnownGoodLat,
                lon = lastKnownGoodLon,
                tag = "STOP"
            )
            uploadCurrentLocationLog()
            // The STOP entry and the log upload come before the chunk upload. Because currentFile
            // is cleared there, onDestroy's later call uploads nothing again.
            stopAndUploadCurrentChunk()

            AppPrefs(applicationContext)
                .setServiceStatus("Запис зупинено")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * It checks one runtime permission against this service's context.
     */
    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun buildNotification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle(getString(R.string.service_notification_title))
        .setContentText(getString(R.string.service_notification_text))
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setOngoing(true)
        .build()

    /**
     * It is called once in onCreate, before any startForeground, which needs the channel on
     * Android 8 and later.
     */
    private fun createNotificationChannel() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * The audio source and status label chosen by resolveMicConfig.
     */
    private data class MicConfig(
        val audioSource: Int,
        val label: String
    )
}
