package com.example.panicbutton

import java.util.Comparator

import kotlin.comparisons.compareValues

// Falls back to the RMS level when the previous comparator ties.
class MainActivityStartBluetoothSourceSweepTestLambdaInlinedThenByClosure78x2<T>(
    private val thisThenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = thisThenBy.compare(a, b)
        // RMS is the last tie-break; results equal here compare as equal.
        return if (previousCompare != 0) previousCompare
        else compareValues((a as SourceProbeResult).rms, (b as SourceProbeResult).rms)
    }
}
