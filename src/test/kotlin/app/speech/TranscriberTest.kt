package app.speech

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class TranscriberTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `transcribes two utterances with their times and text`() = runBlocking {
        val models = File(dir, "models")
        // "é" is split over two tokens, as byte-level Whisper tokens may be.
        val spec = Tones.installWhisper(
            models,
            "en",
            "Hello".toByteArray(),
            " world".toByteArray(),
            "caf".toByteArray() + 0xC3.toByte(),
            byteArrayOf(0xA9.toByte()),
        )
        val wav = Tones.writeWav(
            File(dir, "speech.wav"),
            Tones.speech(null to 0.5, 0 to 0.3, 1 to 0.3, null to 1.0, 2 to 0.3, 3 to 0.3, null to 0.5),
        )

        val result = Transcriber(ModelDownloader(models)).transcribe(wav, spec)

        assertEquals(listOf("Hello world", "café"), result.segments.map { it.text })
        assertEquals("en", result.language)
        assertEquals(3200L, result.durationMs)
        // Each part starts up to 0.3 s before its speech and ends with it.
        val (first, second) = result.segments
        assertTrue(first.startMs in 150..500 && first.endMs in 1100..1200, "$first")
        assertTrue(second.startMs in 1750..2100 && second.endMs in 2700..2800, "$second")
    }
}
