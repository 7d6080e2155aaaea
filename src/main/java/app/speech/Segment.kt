package app.speech

/** A run of [samples] samples starting at [firstSample], tagged with an optional language code. */
internal class Segment(val firstSample: Long, val samples: Int, val language: String?, val segmentIndex: Int)

/**
 * Construction does not check that startMs precedes endMs or that text is non-empty.
 */
data class SegmentResult(val startMs: Long, val endMs: Long, val text: String)
