/*
 * Roles a ModelFile can play; Tones names test files after them, as encoder.txt for ENCODER.
 */
package app.speech

/** The role of one file within a model. */
enum class ModelFileKind {
    ENCODER,
    DECODER,
    JOINER,
    TOKENS,
    PREPROCESSOR,
    UNCACHED_DECODER,
    CACHED_DECODER,
    SEGMENTATION,
    EMBEDDING,
    VAD,
}
