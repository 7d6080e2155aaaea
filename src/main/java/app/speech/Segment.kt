package app.speech

/** A run of [samples] samples starting at [firstSample], tagged with an optional language code. */
internal class Segment(val firstSample: Long, val samples: Int, val lang: String?, val segmentIndex: Int)
