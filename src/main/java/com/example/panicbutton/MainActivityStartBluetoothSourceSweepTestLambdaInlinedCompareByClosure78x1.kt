package com.example.panicbutton

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders probe results by their count of non-zero bytes.
class MainActivityStartBluetoothSourceSweepTestLambdaInlinedCompareByClosure78x1<T> : Comparator<T> {
    /**
     * Casts to SourceProbeResult; other element types throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as SourceProbeResult).nonZeroBytes, (b as SourceProbeResult).nonZeroBytes)
}
