package com.example.panicbutton

import java.util.Comparator

import kotlin.comparisons.compareValues

// Falls back to the maximum amplitude when the previous comparator ties.
class ThenByMaxAmplitudeComparator(
    private val previous: Comparator<SourceProbeResult>
) : Comparator<SourceProbeResult> {
    override fun compare(a: SourceProbeResult, b: SourceProbeResult): Int {
        val previousCompare = previous.compare(a, b)
        // Only a zero from the earlier comparator lets amplitude decide; any earlier order stands.
        return if (previousCompare != 0) previousCompare
        else compareValues(a.maxAmplitude, b.maxAmplitude)
    }
}
