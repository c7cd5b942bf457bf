package com.example.panicbutton

import java.util.Comparator

import kotlin.comparisons.compareValues

// Falls back to the RMS level when the previous comparator ties.
class ThenByRmsComparator(
    private val previous: Comparator<SourceProbeResult>
) : Comparator<SourceProbeResult> {
    override fun compare(a: SourceProbeResult, b: SourceProbeResult): Int {
        val previousCompare = previous.compare(a, b)
        // RMS is the last tie-break; results equal here compare as equal.
        return if (previousCompare != 0) previousCompare
        else compareValues(a.rms, b.rms)
    }
}
