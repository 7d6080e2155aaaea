/*
 * Checks the pure rules behind diarization, language choice, chunk cutting, silence splitting,
 * text cleanup, token bytes and resampling, each on small inputs whose results can be worked out
 * by hand. Only the token cache test touches the file system, through the temporary folder.
 */
package app.speech

import app.speech.SpeakerDiarizer.Turn
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Base64

/** The rules that the jobs rest on. */
class RulesTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `speakers under the talk bar merge into a similar one unless they differ, and are numbered by first appearance`() {
        val a = floatArrayOf(1f, 0f)
        val c = floatArrayOf(0f, 1f)
        // Speaker 4 talks 1 s, 7 talks 5 s, 8 and 9 talk 3 s each.
        val turns = listOf(Turn(0, 1_000, 4), Turn(1_000, 6_000, 7), Turn(6_000, 9_000, 8), Turn(9_000, 12_000, 9))
        // 4 has no embedding and 8 is similar to 7, so both merge into 7; 9 differs and talks over 2 s.
        val result = SpeakerDiarizer.relabelSpeakers(turns, mapOf(7 to a, 8 to floatArrayOf(0.9f, 0.1f), 9 to c))

        // 8 is close to 7, cos = 0.9 / √0.82 ≈ 0.994, while 9 is orthogonal to 7; survivors are
        // renumbered 7 to 0 and 9 to 1, and each keeps its embedding.
        assertEquals(listOf(0, 0, 0, 1), result.turns.map { it.speaker })
        assertEquals(mapOf(0 to a.toList(), 1 to c.toList()), result.embeddings.mapValues { it.value.toList() })
        // With no speaker at the bar, none is merged.
        assertEquals(listOf(0, 1), SpeakerDiarizer.relabelSpeakers(listOf(Turn(0, 1_000, 5), Turn(1_000, 2_000, 3)), emptyMap()).turns.map { it.speaker })
        assertEquals(1f, SpeakerDiarizer.cosineSimilarity(floatArrayOf(1f, 2f), floatArrayOf(2f, 4f)), 1e-6f)
        // Vectors of different lengths, and a zero vector below, give 0 rather than a division by
        // zero.
        assertEquals(0f, SpeakerDiarizer.cosineSimilarity(floatArrayOf(1f, 2f), floatArrayOf(1f)))
        assertEquals(0f, SpeakerDiarizer.cosineSimilarity(floatArrayOf(1f, 2f), floatArrayOf(0f, 0f)))
    }

    @Test
    fun `language shares decide the dominant, minor and majority languages`() {
        // null shares are skipped, so fr with 200 beats en with 100 despite 500 unlabelled.
        assertEquals("fr", LanguageDetector.dominantLanguage(listOf("en" to 100L, null to 500L, "fr" to 200L)))
        assertNull(LanguageDetector.dominantLanguage(listOf(null to 500L)))
        // Next to English, a small share is minor only outside the common languages.
        assertEquals(setOf("yo"), LanguageDetector.minorLanguages(listOf("en" to 900L, "fr" to 50L, "yo" to 50L)))
        // English is never minor next to another dominant language.
        assertEquals(setOf("de"), LanguageDetector.minorLanguages(listOf("fr" to 900L, "en" to 50L, "de" to 50L)))
        // The dominant language's confusable partner is minor at any share.
        assertEquals(setOf("hi"), LanguageDetector.minorLanguages(listOf("ur" to 600L, "hi" to 400L)))
        // ur wins with three of seven votes; a one-each split gives no majority.
        assertEquals("ur", LanguageDetector.majorityLanguage(listOf("ur", "ur", "ur", "hi", "hi", "en", null)))
        assertNull(LanguageDetector.majorityLanguage(listOf("en", "fr", "de")))
        // The brackets are stripped and the code lowercased.
        assertEquals("en", LanguageDetector.normalizeCode("<|EN|>"))
        assertNull(LanguageDetector.normalizeCode(""))
    }

    /**
     * At 16,000 samples per second, the pins at 2 s and 3 s lie 1 s and 2 s into the segment,
     * giving cuts at 16,000 and 32,000, and the end closes at 64,000.
     */
    @Test
    fun `pins cut a segment only 0,6 s clear of the last cut and of its end`() {
        // A 4 s padded segment starting at 1 s: 1.5 s is too close to the start, 2.3 s to the 2 s
        // cut, and 4.8 s to the end.
        assertEquals(
            listOf(0, 16_000, 32_000, 64_000),
            Transcriber.computeChunkBoundaries(64_000, 16_000, listOf(1_500L, 2_000L, 2_300L, 3_000L, 4_800L)),
        )
    }

    @Test
    fun `long audio is cut at the quietest frame, or at the maximum when no frame fits`() {
        // Samples 260 to 419 are silent and the rest loud.
        val samples = FloatArray(1_000) { if (it in 260 until 420) 0f else 1f }

        // Each list holds the end index of every piece, so its last entry is the input length.
        assertEquals(listOf(340, 520, 1_000), SilenceSplitter.splitIndices(samples, maxLength = 500, minLength = 100))
        // 300 silent samples are cut at the 200 maximum, leaving a last piece of 100, below the
        // minimum.
        assertEquals(listOf(200, 300), SilenceSplitter.splitIndices(FloatArray(300), maxLength = 200, minLength = 150))
        // Empty input still yields one end index, 0.
        assertEquals(listOf(0), SilenceSplitter.splitIndices(FloatArray(0), maxLength = 200, minLength = 150))
        // These limits are rejected before any splitting.
        assertThrows(IllegalArgumentException::class.java) { SilenceSplitter.splitIndices(samples, maxLength = 100, minLength = 0) }
    }

    @Test
    fun `repeated words, phrases and characters collapse to their first occurrence`() {
        // Matching ignores case and punctuation: four copies of no become one, while three of go
        // stay.
        assertEquals("no", TextDeduper.collapseRepeatedText("no No no, no"))
        assertEquals("I am here, ok", TextDeduper.collapseRepeatedText("I am here, I am here I am here i am here ok"))
        assertEquals("go go go", TextDeduper.collapseRepeatedText("go go go"))
        // Repeats inside one word collapse too: six ha become one.
        assertEquals("ha", TextDeduper.collapseRepeatedText("hahahahahaha"))
    }

    @Test
    fun `captions are lowercased with the first word and the pronoun I capitalized`() {
        // Whitespace is trimmed and collapsed and every word lowercased, then the first word and
        // each i or i' form are capitalized.
        assertEquals("Hello world I'm I", TextFormatter.formatText("  hello   WORLD i'm i  "))
        assertEquals("", TextFormatter.formatText("   "))
    }

    @Test
    fun `filler text turns into bytes, and token files are repaired and cached`() {
        // Each U+F7xx character stands for byte xx: C3 A9 form é here, and a lone C3 is an
        // incomplete sequence that yields nothing.
        assertEquals("café", ByteTextCodec.encode("caf\uF7C3\uF7A9"))
        assertEquals("", ByteTextCodec.encode("\uF7C3"))
        val valid = "${Base64.getEncoder().encodeToString("é".toByteArray())} 1"
        // 0xC3 alone is not valid UTF-8, so repairLine re-encodes its Base64 as the UTF-8 of
        // U+F7C3, keeping the byte in the form encode reads.
        val broken = "${Base64.getEncoder().encodeToString(byteArrayOf(0xC3.toByte()))} 2"
        val repaired = "${Base64.getEncoder().encodeToString("\uF7C3".toByteArray())} 2"
        assertEquals(valid, ByteTextCodec.repairLine(valid))
        assertEquals(repaired, ByteTextCodec.repairLine(broken))
        assertEquals("not-base64! 3", ByteTextCodec.repairLine("not-base64! 3"))

        val tokens = File(dir, "tokens.txt").apply { writeText("$valid\r\n$broken\n") }
        val cache = ByteTextCodec.cachedBytesFile(tokens)
        // The cache has LF endings and repaired lines, whatever the source used.
        assertEquals("$valid\n$repaired\n", cache.readText())
        // A cache no older than its source is kept; an older one is rebuilt.
        cache.writeText("kept\n")
        assertEquals(cache, ByteTextCodec.cachedBytesFile(tokens))
        assertEquals("kept\n", cache.readText())
        // Two seconds ahead makes the source clearly newer even on file systems with coarse
        // timestamps.
        tokens.setLastModified(cache.lastModified() + 2_000)
        assertEquals("$valid\n$repaired\n", ByteTextCodec.cachedBytesFile(tokens).readText())
    }

    @Test
    fun `resampling in chunks gives what one call gives`() {
        val input = FloatArray(1_000) { it.toFloat() }
        // With each input equal to its index, 1,000 inputs at 48 kHz give 334 outputs at 16 kHz,
        // at positions 0, 3, … 999, so the last value is 999.
        val whole = Resampler(48_000, 16_000).let { it.resample(input) + it.flush() }
        val chunked = Resampler(48_000, 16_000).let { resampler ->
            input.asList().chunked(7).flatMap { resampler.resample(it.toFloatArray()).asList() } + resampler.flush().asList()
        }

        assertArrayEquals(whole, chunked.toFloatArray())
        assertEquals(334, whole.size)
        assertEquals(999f, whole.last())
        // Equal rates return the very same array, with no copy.
        assertSame(input, Resampler(16_000, 16_000).resample(input))
    }
}
