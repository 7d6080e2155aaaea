// Stand-in for the sherpa-onnx Java API (see README): decodes the tone code of ToneCode.kt
// through the model's tokens file.
package com.k2fsa.sherpa.onnx

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var heard: List<String> = emptyList()

    /**
     * sampleRate is ignored in this stub and samples are read as 16 kHz, whereas the sherpa-onnx
     * stream resamples input given at another rate.
     */
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
    }

    /**
     * Does nothing in this stub, whereas the library's release frees the native stream.
     */
    fun release() {}
}

class OfflineRecognizerResult(val text: String, val lang: String)

/**
 * decodingMethod, numThreads and debug are ignored in this stub, whereas the library uses them to
 * choose its search and set up its native model.
 */
class OfflineRecognizer(config: OfflineRecognizerConfig) {
    private val model = config.offlineModelConfig
    private val tokens: Map<Int, String>

    init {
        val files = when (model.modelType) {
            "whisper" -> listOf(model.whisper.encoder, model.whisper.decoder)
            "moonshine" -> model.moonshine.run { listOf(preprocessor, encoder, uncachedDecoder, cachedDecoder) }
            else -> emptyList()
        }
        (files + model.tokens).forEach(ToneCode::requireFile)
        tokens = ToneCode.readTokens(model.tokens, base64 = model.modelType == "whisper")
    }

    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {
        stream.heard = ToneCode.tokens(ToneCode.frames(stream.samples)).mapNotNull { tokens[it.id] }
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult {
        val lang = model.whisper.language.ifEmpty { stream.heard.firstOrNull(ToneCode::isLanguage) ?: "" }
        return OfflineRecognizerResult(stream.heard.filterNot(ToneCode::isLanguage).joinToString(""), lang)
    }

    fun release() {}
}

class OfflineRecognizerConfig(
    var offlineModelConfig: OfflineModelConfig = OfflineModelConfig(),
    var decodingMethod: String = "greedy_search",
) {
    class Builder(private val config: OfflineRecognizerConfig = OfflineRecognizerConfig()) {
        fun setOfflineModelConfig(value: OfflineModelConfig) = apply { config.offlineModelConfig = value }
        fun setDecodingMethod(value: String) = apply { config.decodingMethod = value }
        fun build() = config
    }

    companion object {
        fun builder() = Builder()
    }
}

class OfflineModelConfig(
    var whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig(),
    var moonshine: OfflineMoonshineModelConfig = OfflineMoonshineModelConfig(),
    var tokens: String = "",
    var modelType: String = "",
    var numThreads: Int = 1,
    var debug: Boolean = false,
) {
    class Builder(private val config: OfflineModelConfig = OfflineModelConfig()) {
        fun setWhisper(value: OfflineWhisperModelConfig) = apply { config.whisper = value }
        fun setMoonshine(value: OfflineMoonshineModelConfig) = apply { config.moonshine = value }
        fun setTokens(value: String) = apply { config.tokens = value }
        fun setModelType(value: String) = apply { config.modelType = value }
        fun setNumThreads(value: Int) = apply { config.numThreads = value }
        fun setDebug(value: Boolean) = apply { config.debug = value }
        fun build() = config
    }

    companion object {
        fun builder() = Builder()
    }
}

class OfflineWhisperModelConfig(
    var encoder: String = "",
    var decoder: String = "",
    var language: String = "",
    var task: String = "transcribe",
) {
    class Builder(private val config: OfflineWhisperModelConfig = OfflineWhisperModelConfig()) {
        fun setEncoder(value: String) = apply { config.encoder = value }
        fun setDecoder(value: String) = apply { config.decoder = value }
        fun setLanguage(value: String) = apply { config.language = value }
        fun setTask(value: String) = apply { config.task = value }
        fun build() = config
    }

    companion object {
        fun builder() = Builder()
    }
}

class OfflineMoonshineModelConfig(
    var preprocessor: String = "",
    var encoder: String = "",
    var uncachedDecoder: String = "",
    var cachedDecoder: String = "",
) {
    class Builder(private val config: OfflineMoonshineModelConfig = OfflineMoonshineModelConfig()) {
        fun setPreprocessor(value: String) = apply { config.preprocessor = value }
        fun setEncoder(value: String) = apply { config.encoder = value }
        fun setUncachedDecoder(value: String) = apply { config.uncachedDecoder = value }
        fun setCachedDecoder(value: String) = apply { config.cachedDecoder = value }
        fun build() = config
    }

    companion object {
        fun builder() = Builder()
    }
}
