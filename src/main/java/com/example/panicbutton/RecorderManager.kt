/*
 * Records microphone audio as AAC in MPEG-4 files in app storage, one recorder and one file at a
 * time. startNewChunk always stops the current recording before opening a new file, so chunks
 * follow one another without overlap. stop hands back the finished file, or null if nothing was
 * recording.
 */
package com.example.panicbutton

import android.content.Context
import android.media.MediaRecorder
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecorderManager(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var currentFile: File? = null

    @Throws(IOException::class)
    fun startNewChunk(): File {
        stop()
        // File names carry the time to the second, in yyyyMMdd_HHmmss form.
        val out = File(context.filesDir, "panic_${timestamp()}.m4a")
        val mediaRecorder = MediaRecorder(context).apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(128000)
            setAudioSamplingRate(44100)
            setOutputFile(out.absolutePath)
            // A recorder that fails to prepare or start is released, so it does not hold the
            // microphone.
            runCatching { prepare(); start() }.onFailure { release() }.getOrThrow()
        }
        recorder = mediaRecorder
        currentFile = out
        return out
    }

    /**
     * Stop and release are wrapped separately, so the recorder is still released even when stop
     * throws.
     */
    fun stop(): File? {
        val file = currentFile
        runCatching { recorder?.stop() }
        runCatching {
            recorder?.reset()
            recorder?.release()
        }
        recorder = null
        currentFile = null
        return file
    }

    private fun timestamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
}
