/*
 * Lets callers redirect each model file's download, per model and file.
 */
package app.speech

/** Resolves where and how each model file is requested. */
interface Middleware {
    fun resolve(model: AsrModelSpec, file: ModelFile): ResolvedDownload
}
