package app.speech

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Downloads and persists a model's files. Transport-agnostic: the catalog owns
 * URLs, [requestFactory] resolves each request, and we move bytes to
 * `<baseDir>/<modelId>/`. Writes to a `.part` then renames only after the
 * exact byte count and checksum check out, so a dropped connection never
 * leaves a truncated model in place.
 */
class ModelDownloader(
    private val baseDir: File,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val requestFactory: Middleware = DefaultHandler,
) {
    /** The base directory, created on demand. */
    private fun root(): File = baseDir.apply { mkdirs() }

    fun dirFor(model: AsrModelSpec): File =
        File(root(), model.id).apply { mkdirs() }

    fun fileFor(model: AsrModelSpec, file: ModelFile): File = File(dirFor(model), file.fileName)

    /** The shared VAD model's on-disk path. It lives outside any one model
     *  folder, under `vad/`. */
    fun vadFile(): File = File(File(root(), "vad").apply { mkdirs() }, ModelCatalog.vadModel.fileName)

    /** True only when every ASR file *and* the shared VAD model is present and
     *  the right size — a correct size is the cheap, offline completeness check. */
    fun isComplete(model: AsrModelSpec): Boolean =
        model.files.all { fileFor(model, it).length() == it.size } &&
            vadFile().length() == ModelCatalog.vadModel.size

    /**
     * Emits overall download progress in [0,1] across all files (weighted by
     * size) and completes once every file is verified. Throws on HTTP/IO, a
     * size mismatch or a checksum mismatch. `flowOn(dispatcher)` moves the
     * blocking socket + file IO off the caller's dispatcher.
     */
    fun download(model: AsrModelSpec): Flow<Float> = flow {
        // Only fetch what's actually missing or wrong-sized.
        val toFetch = buildList {
            // A missing file has length 0, so it counts as wrong-sized and is fetched.
            model.files.forEach { f -> if (fileFor(model, f).length() != f.size) add(f to fileFor(model, f)) }
            if (vadFile().length() != ModelCatalog.vadModel.size) add(ModelCatalog.vadModel to vadFile())
        }
        val total = toFetch.sumOf { it.first.size }
        // When nothing needs fetching, emit 1 once and finish without any network access.
        if (total == 0L) { emit(1f); return@flow }
        var done = 0L
        for ((file, target) in toFetch) {
            // The partial file sits next to the target, so renameTo stays within one directory.
            // Each attempt truncates it and restarts from zero.
            val part = File(target.parentFile, "${target.name}.part")
            val request = requestFactory.resolve(model, file)
            // Progress is offset by the bytes of files already finished. For example, with a 30 MB
            // and a 10 MB file, 5 MB into the second file reports (30 + 5) / 40 = 0.875. The clamp
            // keeps the value in [0,1] if a server sends more bytes than the catalog size.
            fetchTo(request, part) { read -> emit(((done + read).toFloat() / total).coerceIn(0f, 1f)) }
            if (part.length() != file.size) {
                throw IllegalStateException(
                    "Size mismatch for ${file.fileName}: ${part.length()} vs ${file.size}",
                )
            }
            // Hash only after the exact byte count checks out.
            verifyChecksum(part, file)
            // Overwrite an existing (now known-bad) file rather than failing.
            if (target.exists()) target.delete()
            // renameTo signals failure by returning false rather than throwing.
            if (!part.renameTo(target)) throw IllegalStateException("Could not move ${part.name} into place")
            done += file.size
            emit((done.toFloat() / total).coerceIn(0f, 1f))
        }
    }.flowOn(dispatcher)

    /** Hash [file] and compare to [model.sha256]. No-op when the catalog entry
     *  has no checksum. Throws on mismatch, naming the offending file. */
    private fun verifyChecksum(file: File, model: ModelFile) {
        val expected = model.sha256 ?: return
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                digest.update(buf, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 gives 64 characters.
        // The comparison ignores case.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (!actual.equals(expected, ignoreCase = true)) {
            throw IllegalStateException(
                "Checksum mismatch for ${model.fileName}: got $actual, expected $expected",
            )
        }
    }

    private suspend fun fetchTo(request: ResolvedDownload, file: File, onProgress: suspend (Long) -> Unit) {
        val conn = (URI(request.url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            request.headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        // The connection is disconnected on success and on every thrown error.
        try {
            if (conn.responseCode in listOf(401, 403)) {
                throw IllegalStateException(
                    "Model download refused (HTTP ${conn.responseCode}) — the licence key was " +
                        "rejected for ${urlFileName(request.url)}. Check VoiceKit.license.",
                )
            }
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("HTTP ${conn.responseCode} for ${request.url}")
            }
            conn.inputStream.use { input ->
                FileOutputStream(file).use { out ->
                    val buf = ByteArray(65536)
                    // `read` is the running total passed to the callback. `last` counts bytes
                    // since the previous callback, and 1 shl 20 is 1,048,576 bytes.
                    var read = 0L; var last = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        read += n; last += n
                        // Throttle progress callbacks to ~1 MB steps.
                        if (last >= (1 shl 20)) { onProgress(read); last = 0L }
                    }
                    // The final callback reports the tail below 1 MB, so progress always reaches
                    // the full file length.
                    onProgress(read)
                }
            }
        } finally { conn.disconnect() }
    }

    /**
     * Keeps the last path segment without the query, e.g. `a/model.bin?t=1` gives `model.bin`.
     */
    private fun urlFileName(url: String): String = url.substringAfterLast('/').substringBefore('?')

    /** Delete a model's directory (and any partials). */
    fun deleteModel(model: AsrModelSpec) {
        // Only this model's folder is removed. The shared VAD file under `vad/` stays. dirFor
        // creates the folder first if it was absent.
        dirFor(model).deleteRecursively()
    }
}
