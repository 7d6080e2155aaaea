package app.speech

/** Passthrough middleware: uses the file's stock source URL and changes nothing. */
object DefaultHandler : Middleware {
    /**
     * Every file resolves to its own url(), whatever the model spec.
     */
    override fun resolve(model: AsrModelSpec, file: ModelFile) = ResolvedDownload(file.url())
}
