package com.example.panicbutton

internal object SourceProbeResultFormatter : (SourceProbeResult) -> CharSequence {
    /**
     * Formats one probe result, for example "mic: nz=120, amp=3400".
     */
    override fun invoke(result: SourceProbeResult): CharSequence =
        "${result.sourceName}: nz=${result.nonZeroBytes}, amp=${result.maxAmplitude}"
}
