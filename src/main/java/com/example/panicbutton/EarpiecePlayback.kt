package com.example.panicbutton

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

import java.io.File

/**
 * Carries the audio manager, file, four saved stream volumes, optional earpiece device and context
 * so playThroughEarpiece can run later on another thread or handler.
 */
class EarpiecePlayback(
    val manager: AudioManager,
    val file: File,
    val originalVoiceCallVolume: Int,
    val originalMusicVolume: Int,
    val originalNotificationVolume: Int,
    val originalRingVolume: Int,
    val earpieceDev: AudioDeviceInfo?,
    val context: Context
) : Runnable {

    override fun run() {
        playThroughEarpiece(
            manager,
            file,
            originalVoiceCallVolume,
            originalMusicVolume,
            originalNotificationVolume,
            originalRingVolume,
            earpieceDev,
            context
        )
    }
}
