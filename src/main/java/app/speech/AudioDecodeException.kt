/*
 * Models decode errors as a sealed hierarchy whose DecodeFailure case wraps a detail string in a
 * message listing decodable formats.
 */
package app.speech

/** Raised when audio cannot be decoded. */
sealed class AudioDecodeException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class DecodeFailure(val detail: String) : AudioDecodeException(
        "Audio could not be decoded: $detail. Supply a file the platform can decode " +
            "(wav, m4a, mp3, ogg); 16 kHz mono is decoded fastest and needs no resampling.",
    )
}
