// Stand-in for the sherpa-onnx Java API (see README): names the first language token of the tone
// code, read through the tokens file beside the Whisper decoder.
package com.k2fsa.sherpa.onnx

import java.io.File

/**
 * numThreads is ignored in this stub, and compute gives "" when no language token is heard,
 * whereas the library's Whisper detection always names its most likely language.
 */
class SpokenLanguageIdentification(config: SpokenLanguageIdentificationConfig) {
    private val tokens: Map<Int, String>

    init {
        listOf(config.whisper.encoder, config.whisper.decoder).forEach(ToneCode::requireFile)
        // `<prefix>-decoder...onnx` sits beside `<prefix>-tokens.txt`.
        val decoder = File(config.whisper.decoder)
        val file = File(decoder.parentFile, decoder.name.substringBefore("-decoder") + "-tokens.txt")
        ToneCode.requireFile(file.path)
        tokens = ToneCode.readTokens(file.path, base64 = true)
    }

    fun createStream() = OfflineStream()

    /** The code (`fr` for `<|fr|>`) of the first language token heard, or "". */
    fun compute(stream: OfflineStream): String =
        ToneCode.tokens(ToneCode.frames(stream.samples)).mapNotNull { tokens[it.id] }
            .firstOrNull(ToneCode::isLanguage)?.trim('<', '|', '>') ?: ""

    fun release() {}
}

class SpokenLanguageIdentificationConfig(
    var whisper: SpokenLanguageIdentificationWhisperConfig = SpokenLanguageIdentificationWhisperConfig(),
    var numThreads: Int = 1,
) {
    class Builder(private val config: SpokenLanguageIdentificationConfig = SpokenLanguageIdentificationConfig()) {
        fun setWhisper(value: SpokenLanguageIdentificationWhisperConfig) = apply { config.whisper = value }
        fun setNumThreads(value: Int) = apply { config.numThreads = value }
        fun build() = config
    }
}

class SpokenLanguageIdentificationWhisperConfig(var encoder: String = "", var decoder: String = "") {
    class Builder(private val config: SpokenLanguageIdentificationWhisperConfig = SpokenLanguageIdentificationWhisperConfig()) {
        fun setEncoder(value: String) = apply { config.encoder = value }
        fun setDecoder(value: String) = apply { config.decoder = value }
        fun build() = config
    }
}
