/*
 * Drives AudioSampleReader over tones written as WAV or encoded by sox and opusenc, checking
 * sample counts, levels by RMS and which inputs fail. Every level check compares against the
 * tone's 0.5 amplitude, scaled by any channel gain, times the square root of 0.5. Converters come
 * from the stubs folder, and the Windows test swaps os.name only around AudioConverter.create.
 */
package app.speech

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.sound.sampled.AudioSystem
import kotlin.math.sqrt

class AudioSampleReaderTest {
    @TempDir
    lateinit var dir: File

    /**
     * Copies each chunk before keeping it, so the result does not depend on whether the reader
     * reuses its array, and checks that the returned total matches the samples actually delivered.
     */
    private fun read(reader: AudioSampleReader, file: File, channel: Int? = null, limit: Int? = null): FloatArray {
        val chunks = ArrayList<FloatArray>()
        val total = reader.readSamples(file, audioChannel = channel, sampleLimit = limit) { chunks += it.copyOf() }
        return chunks.flatMap { it.asList() }.toFloatArray().also { assertEquals(total, it.size.toLong()) }
    }

    /**
     * Root mean square: a sine of amplitude A gives about A times the square root of 0.5 over
     * whole periods.
     */
    private fun rms(samples: FloatArray) = sqrt(samples.sumOf { it.toDouble() * it } / samples.size)

    /** A second of tone at 16 kHz, converted by sox to [name]'s format. */
    private fun encoded(name: String, vararg tool: String): File {
        val wav = Tones.writeWav(File(dir, "tone.wav"), Tones.speech(5 to 1.0))
        val out = File(dir, name)
        // Runs the encoder as tool, input, output; reading the merged output to its end keeps the
        // child from stalling on a full pipe before waitFor.
        val process = ProcessBuilder(*tool, wav.path, out.path).redirectErrorStream(true).start()
        process.inputStream.readBytes()
        assertEquals(0, process.waitFor())
        return out
    }

    @Test
    fun `reads a 44,1 kHz stereo WAV as 16 kHz mono or one channel, up to a limit`() {
        // Left is the tone at 0.5 × 0.8 = 0.4, right at 0.5 × 0.4 = 0.2, with the same frequency
        // and phase, one second at 44.1 kHz.
        val wav = Tones.writeWav(
            File(dir, "stereo.wav"),
            Tones.speech(3 to 1.0, rate = 44_100).map { it * 0.8f }.toFloatArray(),
            Tones.speech(3 to 1.0, rate = 44_100).map { it * 0.4f }.toFloatArray(),
            rate = 44_100,
        )
        val reader = AudioSampleReader(converter = null)
        val progress = ArrayList<Float>()
        val mono = ArrayList<FloatArray>()
        reader.readSamples(wav, onProgress = { progress += it }) { mono += it.copyOf() }
        val samples = mono.flatMap { it.asList() }.toFloatArray()

        assertTrue(samples.size in 15_999..16_001, "${samples.size}")
        // Mixing to mono averages the channels, (0.4 + 0.2) / 2 = 0.3, and the 44,100 input
        // samples come out as about 16,000.
        assertEquals(0.3 * sqrt(0.5), rms(samples), 0.01)
        assertEquals(1f, progress.last())
        assertEquals(progress.sorted(), progress)
        // Picking one channel skips the mix, so channel 0 keeps amplitude 0.4 and channel 1 keeps
        // 0.2.
        assertEquals(0.4 * sqrt(0.5), rms(read(reader, wav, channel = 0)), 0.01)
        assertEquals(0.2 * sqrt(0.5), rms(read(reader, wav, channel = 1)), 0.01)
        assertEquals(1_000, read(reader, wav, limit = 1_000).size)
    }

    @Test
    fun `a missing file, a format with no converter and a channel out of range fail to decode`() {
        val reader = AudioSampleReader(converter = null)
        val wav = Tones.writeWav(File(dir, "tone.wav"), Tones.speech(1 to 0.5))
        val text = File(dir, "notes.txt").apply { writeText("not audio") }

        assertThrows(AudioDecodeException.DecodeFailure::class.java) { read(reader, File(dir, "missing.wav")) }
        assertThrows(AudioDecodeException.DecodeFailure::class.java) { read(reader, text) }
        // The tone file is mono, so channel 1 is out of range.
        assertThrows(AudioDecodeException.DecodeFailure::class.java) { read(reader, wav, channel = 1) }
    }

    @Test
    fun `reads an mp3 through afconvert`() {
        val mp3 = encoded("tone.mp3", "sox")
        val samples = read(AudioSampleReader(AfconvertConverter(File("stubs/afconvert"))), mp3)

        // An mp3 encoder may add padding, hence the wider count window and looser level tolerance.
        assertTrue(samples.size in 16_000..17_500, "${samples.size}")
        assertEquals(0.5 * sqrt(0.5), rms(samples), 0.05)
    }

    @Test
    fun `on Windows the fallback converter decodes Ogg Opus itself and hands the rest to the bundled tool`() {
        val osName = System.getProperty("os.name")
        // os.name is restored in finally, so later tests see the real value even if create throws.
        val converter = try {
            System.setProperty("os.name", "Windows 11")
            AudioConverter.create(File("stubs"))
        } finally {
            System.setProperty("os.name", osName)
        }
        assertTrue(converter is FallbackConverter, "$converter")

        val opus = encoded("tone.opus", "opusenc", "--quiet")
        val wav = File(dir, "opus.wav")
        converter!!.convert(opus, wav, 16_000, mono = true)
        val format = AudioSystem.getAudioFileFormat(wav)
        assertEquals(16_000f, format.format.sampleRate)
        assertTrue(format.frameLength in 16_000..16_001, "${format.frameLength}")
        val reader = AudioSampleReader(converter)
        assertEquals(0.5 * sqrt(0.5), rms(read(reader, opus)), 0.05)
        assertTrue(read(reader, encoded("tone.mp3", "sox")).size in 16_000..17_500)

        // The third page's capture pattern is broken.
        val bytes = opus.readBytes()
        // Scans every offset for the four-byte Ogg capture pattern; minOf keeps the last offsets
        // inside the array, and ISO-8859-1 maps each byte to one character.
        val pages = bytes.indices.filter { String(bytes, it, minOf(4, bytes.size - it), Charsets.ISO_8859_1) == "OggS" }
        bytes[pages[2]] = 'X'.code.toByte()
        val damaged = File(dir, "damaged.opus").apply { writeBytes(bytes) }
        assertThrows(AudioDecodeException.DecodeFailure::class.java) { read(reader, damaged) }
    }
}
