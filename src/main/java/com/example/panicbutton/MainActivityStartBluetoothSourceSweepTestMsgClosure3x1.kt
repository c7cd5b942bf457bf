package com.example.panicbutton

internal object MainActivityStartBluetoothSourceSweepTestMsgClosure3x1 : (SourceProbeResult) -> CharSequence {
    /**
     * Formats one probe result, for example "mic: nz=120, amp=3400".
     */
    override fun invoke(it: SourceProbeResult): CharSequence =
        "${it.sourceName}: nz=${it.nonZeroBytes}, amp=${it.maxAmplitude}"
}
