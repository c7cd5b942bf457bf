/*
 * Holds one audio source's probe figures: non-zero byte count, peak amplitude and RMS.
 */
package com.example.panicbutton

data class SourceProbeResult(
    val source: Int,
    val sourceName: String,
    val nonZeroBytes: Long,
    val maxAmplitude: Int,
    val rms: Double
)
