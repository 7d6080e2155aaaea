package app.speech

/**
 * Construction does not check that startMs precedes endMs or that text is non-empty.
 */
data class Segment(val startMs: Long, val endMs: Long, val text: String)
