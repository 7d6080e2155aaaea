/*
 * Set per spec as family; SPEAKERS marks the diarization spec.
 */
package app.speech

/** The model family, which decides how a spec's files are loaded. */
enum class ModelType {
    WHISPER,
    MOONSHINE,
    STREAMING_ZIPFORMER,
    SPEAKERS,
}
