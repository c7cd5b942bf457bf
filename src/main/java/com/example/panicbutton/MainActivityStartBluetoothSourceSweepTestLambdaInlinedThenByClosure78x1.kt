package com.example.panicbutton

import java.util.Comparator

import kotlin.comparisons.compareValues

// Falls back to the maximum amplitude when the previous comparator ties.
class MainActivityStartBluetoothSourceSweepTestLambdaInlinedThenByClosure78x1<T>(
    private val thisThenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = thisThenBy.compare(a, b)
        // Only a zero from the earlier comparator lets amplitude decide; any earlier order stands.
        return if (previousCompare != 0) previousCompare
        else compareValues((a as SourceProbeResult).maxAmplitude, (b as SourceProbeResult).maxAmplitude)
    }
}
