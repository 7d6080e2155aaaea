package app.speech

/** A finished caption: its text and where it lies in the channel's audio, in ms. */
data class CaptionResult(val startMs: Long, val endMs: Long, val textNative: String)
