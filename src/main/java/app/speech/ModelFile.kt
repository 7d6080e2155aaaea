package app.speech

/**
 * One downloadable file of a model: its exact [size] in bytes and, when known, its SHA-256
 * digest. [baseUrl] is the folder it is served from.
 */
data class ModelFile(
    val kind: ModelFileKind,
    val fileName: String,
    val size: Long,
    val sha256: String?,
    val baseUrl: String,
) {
    /** The file's stock download address. */
    fun url(): String = "$baseUrl/$fileName"
}
