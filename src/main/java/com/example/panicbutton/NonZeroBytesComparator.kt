package com.example.panicbutton

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders probe results by their count of non-zero bytes.
class NonZeroBytesComparator : Comparator<SourceProbeResult> {
    override fun compare(a: SourceProbeResult, b: SourceProbeResult): Int =
        compareValues(a.nonZeroBytes, b.nonZeroBytes)
}
