/*
 * Holds transcribed segments with their language and duration, and joins segment texts lazily.
 */
package app.speech

data class TranscriptionResult(
    val segments: List<SegmentResult>,
    val language: String?,
    val durationMs: Long,
) {
    /**
     * Computed once on first access; no segments gives an empty string.
     */
    val text: String by lazy {
        segments.joinToString(separator = " ") { it.text.trim() }.trim()
    }
}
