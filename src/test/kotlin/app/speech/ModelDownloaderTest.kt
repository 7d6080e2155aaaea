/*
 * Runs ModelDownloader against an in-process HTTP server on the loopback address, so downloads,
 * verification and errors are checked without the real model hosts. The Middleware hook points
 * every file at that server by file name, and the server records each requested name, which lets
 * tests tell whether a file was fetched again.
 */
package app.speech

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

class ModelDownloaderTest {
    @TempDir
    lateinit var dir: File

    /**
     * Three million bytes make the encoder large enough to yield several progress steps, as the
     * progress.size > 2 check expects.
     */
    private val contents = mapOf("encoder.onnx" to ByteArray(3_000_000) { it.toByte() }, "tokens.txt" to "a 0\n".toByteArray())
    private val requests = ArrayList<String>()
    /**
     * Port 0 takes a free port, read back through server.address; an unknown name gets 403 for
     * locked.onnx and 404 otherwise, with -1 meaning no body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/')
            requests += name
            val body = contents[name]
            if (body == null) {
                exchange.sendResponseHeaders(if (name == "locked.onnx") 403 else 404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        start()
    }

    /** Resolves every file to the test's own server. */
    private val local = object : Middleware {
        // Ignores baseUrl, which the tests set to unused.
        override fun resolve(model: AsrModelSpec, file: ModelFile) =
            ResolvedDownload("http://127.0.0.1:${server.address.port}/${file.fileName}")
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun spec(vararg files: ModelFile) = AsrModelSpec("local", "Local", listOf("en"), "en", files.toList(), false)

    /**
     * Size and digest default to the served bytes; overriding either makes that file fail
     * verification.
     */
    private fun served(name: String, size: Long = contents.getValue(name).size.toLong(), sha256: String? = sha256(contents.getValue(name))) =
        ModelFile(ModelFileKind.ENCODER, name, size, sha256, "unused")

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun `downloads what is missing, verifies it and deletes the model but not the VAD`() = runBlocking {
        val models = File(dir, "models")
        Tones.installVad(models)
        val downloader = ModelDownloader(models, requestFactory = local)
        val spec = spec(served("encoder.onnx"), served("tokens.txt"))

        // Progress must rise to 1 in order, and the encoder and tokens are each requested once, in
        // spec order.
        val progress = downloader.download(spec).toList()

        assertEquals(1f, progress.last())
        assertEquals(progress.sorted(), progress)
        assertTrue(progress.size > 2, "$progress")
        assertTrue(Transcriber(downloader).isDownloaded(spec))
        assertEquals(contents.getValue("tokens.txt").toList(), File(models, "local/tokens.txt").readBytes().toList())
        assertEquals(listOf("encoder.onnx", "tokens.txt"), requests)

        // Once both files are present the flow emits only 1 and sends no request.
        assertEquals(listOf(1f), downloader.download(spec).toList())
        assertEquals(2, requests.size)

        // Removes models/local; the VAD lives under models/vad, outside it, and survives.
        downloader.deleteModel(spec)
        assertFalse(File(models, "local").exists())
        assertTrue(downloader.vadFile().isFile)
    }

    @Test
    fun `a wrong size or digest leaves no file in place, and a refusal names the licence`() {
        val models = File(dir, "models")
        Tones.installVad(models)
        val downloader = ModelDownloader(models, requestFactory = local)
        val fail = { file: ModelFile -> assertThrows(IllegalStateException::class.java) { runBlocking { downloader.download(spec(file)).toList() } }.message!! }

        // The tokens file is four bytes, so size 5 fails; the empty input's digest fails the
        // checksum, and neither leaves models/local/tokens.txt behind.
        assertTrue(fail(served("tokens.txt", size = 5)).startsWith("Size mismatch"))
        assertTrue(fail(served("tokens.txt", sha256 = sha256(ByteArray(0)))).startsWith("Checksum mismatch"))
        assertFalse(File(models, "local/tokens.txt").exists())
        // A 403 is reported with a message naming the licence, a 404 as HTTP 404.
        assertTrue("licence" in fail(served("locked.onnx", size = 1, sha256 = null)))
        assertTrue(fail(served("absent.onnx", size = 1, sha256 = null)).startsWith("HTTP 404"))
    }
}
