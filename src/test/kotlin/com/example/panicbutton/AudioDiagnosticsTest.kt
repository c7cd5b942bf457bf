/*
 * Checks two audio diagnostics under Robolectric. One is the Bluetooth source sweep, whose ranking
 * and permission gate are driven by fake AudioRecord data. The other is earpiece playback of the
 * test recording, which must put stream volumes, audio mode and speakerphone back afterwards. Both
 * tests share one AudioManager from the test application, so whatever they set on it is what the
 * code under test reads and restores.
 */
package com.example.panicbutton

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder.AudioSource
import android.os.Looper
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioDiagnosticsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Test
    fun sweepRanksSourcesBestFirstAndNeedsPermission() {
        // Little-endian 16-bit samples per source, by sample index.
        val samples = mapOf(
            AudioSource.VOICE_COMMUNICATION to { _: Int -> 0x0101 },
            AudioSource.CAMCORDER to { i: Int -> if (i % 2 == 0) 0x0101 else 0x0202 },
            AudioSource.DEFAULT to { _: Int -> 0x0202 },
            AudioSource.VOICE_RECOGNITION to { _: Int -> 0x7F00 },
        )
        // Counts the sources the shadow hands out; it stays zero only if the sweep opens no
        // recording source.
        var reads = 0
        ShadowAudioRecord.setSourceProvider { record ->
            reads++
            object : ShadowAudioRecord.AudioRecordSource {
                /**
                 * Fills each byte from the sample at index i / 2, low byte first. So 0x0202 writes
                 * 02 02, and 0x7F00 writes 00 7F, which leaves half its bytes zero.
                 */
                override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                    // MIC has no entry, so it reads all zeros and ranks last with nz=0, amp=0.
                    val sample = samples[record.audioSource] ?: { 0 }
                    for (i in off until off + size) b[i] = (sample(i / 2) shr (8 * (i % 2))).toByte()
                    return size
                }
            }
        }
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("Немає дозволу на мікрофон: надайте його й спробуйте знову.", runBlocking { startBluetoothSourceSweepTest(app) })
        assertEquals(0, reads)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The order follows the comparator chain, largest first: non-zero bytes, then max
        // amplitude, then RMS. DEFAULT and CAMCORDER tie at nz=32000 and amp=514. DEFAULT wins on
        // RMS because every sample is 514, while CAMCORDER alternates 257 and 514.
        // VOICE_RECOGNITION has the top amplitude, 32512, but only 16000 non-zero bytes, so it
        // falls below VOICE_COMMUNICATION.
        assertEquals(
            "Найкраще джерело: DEFAULT\nDEFAULT: nz=32000, amp=514\nCAMCORDER: nz=32000, amp=514\n" +
                "VOICE_COMMUNICATION: nz=32000, amp=257\nVOICE_RECOGNITION: nz=16000, amp=32512\nMIC: nz=0, amp=0",
            runBlocking { startBluetoothSourceSweepTest(app) }
        )
        // Once the sweep ends, the audio mode must be normal again and Bluetooth SCO off.
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(audio.isBluetoothScoOn)
    }

    @Test
    fun playbackSaysWhenNoRecordingAndRestoresVolumesAndRouting() {
        // No file exists yet, so playback only shows a toast.
        playTestRecording(app)
        assertEquals("Тестового запису ще немає", ShadowToast.getTextOfLatestToast())

        val file = File(app.getExternalFilesDir(null), "panic_test/test_mic.m4a")
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(16))
        // Gives the file a 500 ms duration with no preparation delay, so the shadow player
        // completes it quickly.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(500, 0))
        // Every stream starts at 1, so reading 5, 4, 3 and 2 afterwards proves the saved values
        // passed to EarpiecePlayback were restored.
        listOf(AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING)
            .forEach { audio.setStreamVolume(it, 1, 0) }
        audio.isSpeakerphoneOn = true

        val started = System.currentTimeMillis()
        val player = Thread(EarpiecePlayback(audio, file, 5, 4, 3, 2, null, app)).apply { start() }
        // The player's completion is posted to the main looper.
        while (player.isAlive && System.currentTimeMillis() < started + 15_000) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Completion, not the latch's timeout (duration + 2 s), ended the playback.
        assertTrue(System.currentTimeMillis() - started < 2500)
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING))
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        // Speakerphone was on before playback and must be on again after it.
        assertTrue(audio.isSpeakerphoneOn)
    }
}
