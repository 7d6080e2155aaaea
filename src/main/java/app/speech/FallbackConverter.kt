package app.speech

import java.io.File

/**
 * Delegating converter that converts OGG-Opus input itself and hands every other input to
 * [fallback]. Used on Windows around the bundled audio tool.
 */
class FallbackConverter(private val fallback: AudioConverter) : AudioConverter {
    override fun convert(input: File, output: File, sampleRate: Int, mono: Boolean) {
        // OGG-Opus input is converted here and never reaches fallback; every other input goes to
        // fallback.
        if (OggOpusToWav.isOggOpus(input)) {
            OggOpusToWav.convert(input, output, sampleRate, mono)
        } else {
            fallback.convert(input, output, sampleRate, mono)
        }
    }
}
