/*
 * Runs Transcriber.transcribe end to end on WAV files built by Tones from pairs of token index and
 * seconds, with null meaning silence. The model files are installed under a temporary models
 * folder that ModelDownloader is given. Each case checks the segment texts and the reported
 * language, and the first also checks the duration and timings.
 */
package app.speech

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class TranscriberTest {
    /**
     * JUnit gives each test method its own fresh directory here, so one test's models folder never
     * holds another test's files.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `transcribes two utterances and drops a blank one with their times and text`() = runBlocking {
        val models = File(dir, "models")
        // "é" is split over two tokens, as byte-level Whisper tokens may be.
        val spec = Tones.installWhisper(
            models,
            "en",
            "Hello".toByteArray(),
            " world".toByteArray(),
            "caf".toByteArray() + 0xC3.toByte(),
            byteArrayOf(0xA9.toByte()),
            "[BLANK_AUDIO]".toByteArray(),
        )
        // Timeline: silence to 0.5 s, tokens 0-1 to 1.1 s, silence to 2.1 s, tokens 2-3 to 2.7 s,
        // silence to 3.7 s, the blank token to 4.2 s, then silence to 4.7 s.
        val wav = Tones.writeWav(
            File(dir, "speech.wav"),
            Tones.speech(null to 0.5, 0 to 0.3, 1 to 0.3, null to 1.0, 2 to 0.3, 3 to 0.3, null to 1.0, 4 to 0.5, null to 0.5),
        )

        val result = Transcriber(ModelDownloader(models)).transcribe(wav, spec)

        // The blank token yields no segment, and the two bytes split across tokens 2 and 3 come
        // out as one character.
        assertEquals(listOf("Hello world", "café"), result.segments.map { it.text })
        assertEquals("en", result.language)
        assertEquals(4700L, result.durationMs)
        // Each part starts up to 0.3 s before its speech and ends with it.
        val (first, second) = result.segments
        // By the timeline, a start may fall up to 350 ms before its speech and an end up to 100 ms
        // after it.
        assertTrue(first.startMs in 150..500 && first.endMs in 1100..1200, "$first")
        assertTrue(second.startMs in 1750..2100 && second.endMs in 2700..2800, "$second")
    }

    @Test
    fun `a language other than English that the primary model identifies is pinned`() = runBlocking {
        val models = File(dir, "models")
        val spec = ModelCatalog.primaryModel()
        for (file in spec.files) Tones.placeholder(File(models, "${spec.id}/${file.fileName}"), file.size)
        val tokens = File(models, "${spec.id}/${spec.fileFor(ModelFileKind.TOKENS).fileName}")
        tokens.writeText(Tones.whisperTokens(*listOf("<|fr|>", "Bonjour", "<|en|>", " hello").map { it.toByteArray() }.toTypedArray()))
        Tones.placeholder(tokens, spec.fileFor(ModelFileKind.TOKENS).size)
        Tones.installVad(models)
        // French first, then a longer English part: the first language token heard decides.
        val wav = Tones.writeWav(
            File(dir, "speech.wav"),
            Tones.speech(0 to 0.3, 1 to 0.3, null to 1.0, 2 to 0.3, 3 to 2.0, null to 2.0),
        )

        val result = Transcriber(ModelDownloader(models)).transcribe(wav, spec)

        // fr is reported although the English part lasts 2.3 s against 0.6 s of French.
        assertEquals("fr", result.language)
        assertEquals(listOf("Bonjour", "hello"), result.segments.map { it.text })
    }

    @Test
    fun `a small part in a minor language is decoded again and the dominant language reported`() = runBlocking {
        val models = File(dir, "models")
        val spec = Tones.installWhisper(
            models,
            "",
            *listOf("<|en|>", " Hello", "<|yo|>", " Bawo").map { it.toByteArray() }.toTypedArray(),
            detectsLanguage = true,
        )
        // The English part lasts 10.3 s and the <|yo|> part only 0.6 s, with one second of silence
        // between them.
        val wav = Tones.writeWav(
            File(dir, "speech.wav"),
            Tones.speech(0 to 0.3, 1 to 10.0, null to 1.0, 2 to 0.3, 3 to 0.3, null to 0.5),
        )

        val result = Transcriber(ModelDownloader(models)).transcribe(wav, spec)

        assertEquals("en", result.language)
        assertEquals(listOf("Hello", "Bawo"), result.segments.map { it.text })
    }
}
