package app.speech

/**
 * Specification of one speech-recognition model: its languages, the files it consists of and
 * its model family.
 */
data class AsrModelSpec(
    val id: String,
    val displayName: String,
    val languages: List<String>,
    val languageParam: String,
    val files: List<ModelFile>,
    val isPro: Boolean,
    val family: ModelType = ModelType.WHISPER,
    val detectsLanguage: Boolean = true,
) {
    val totalSize: Long get() = files.sumOf { it.size }
    /**
     * Throws NoSuchElementException when no file has that kind; with duplicates, the first listed
     * wins.
     */
    fun fileFor(kind: ModelFileKind): ModelFile = files.first { it.kind == kind }
}
