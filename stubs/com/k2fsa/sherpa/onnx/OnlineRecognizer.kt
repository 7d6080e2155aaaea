// Stand-in for the sherpa-onnx Java API (see README): decodes the tone code of ToneCode.kt as
// samples arrive, with endpoint rules counted since the last reset.
package com.k2fsa.sherpa.onnx

class OnlineStream {
    /** Samples not decoded yet. */
    internal var pending = FloatArray(0)
    internal var finished = false
    /** Decoded frame ids since the last reset. */
    internal val frames = ArrayList<Int?>()

    /**
     * sampleRate is ignored here and samples are taken as 16 kHz, whereas the library resamples
     * input at other rates.
     */
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        pending += samples
    }

    fun inputFinished() {
        finished = true
    }

    fun release() {}
}

class OnlineRecognizerResult(val text: String, val timestamps: FloatArray)

/**
 * featureConfig, decodingMethod, numThreads and debug are ignored in this stub, whereas the
 * library uses them for its features, its search and its native model.
 */
class OnlineRecognizer(private val config: OnlineRecognizerConfig) {
    private val tokens: Map<Int, String>

    init {
        val model = config.onlineModelConfig
        model.transducer.run { listOf(encoder, decoder, joiner) }.plus(model.tokens).forEach(ToneCode::requireFile)
        tokens = ToneCode.readTokens(model.tokens, base64 = false)
    }

    fun createStream() = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean =
        stream.pending.size >= ToneCode.FRAME || (stream.finished && stream.pending.isNotEmpty())

    /** Takes the waiting whole frames, and a last partial one once input is finished. */
    fun decode(stream: OnlineStream) {
        val pending = stream.pending
        var offset = 0
        while (pending.size - offset >= ToneCode.FRAME || (stream.finished && offset < pending.size)) {
            val size = minOf(ToneCode.FRAME, pending.size - offset)
            stream.frames += ToneCode.frameId(pending, offset, size)
            offset += size
        }
        stream.pending = pending.copyOfRange(offset, pending.size)
    }

    fun getResult(stream: OnlineStream): OnlineRecognizerResult {
        val heard = ToneCode.tokens(stream.frames).filter { it.id in tokens }
        return OnlineRecognizerResult(
            heard.joinToString("") { tokens.getValue(it.id) }.replace('▁', ' ').trim(),
            FloatArray(heard.size) { heard[it].frame * ToneCode.FRAME / 16_000f },
        )
    }

    fun isEndpoint(stream: OnlineStream): Boolean {
        if (!config.enableEndpoint) return false
        val heard = ToneCode.tokens(stream.frames).any { it.id in tokens }
        val seconds = stream.frames.size * ToneCode.FRAME / 16_000f
        val trailingSilence = (stream.frames.size - 1 - stream.frames.indexOfLast { it != null }) * ToneCode.FRAME / 16_000f
        return config.endpointConfig.run { listOf(rule1, rule2, rule3) }.any {
            (!it.mustContainNonSilence || heard) && trailingSilence >= it.minTrailingSilence &&
                seconds >= it.minUtteranceLength
        }
    }

    fun reset(stream: OnlineStream) {
        stream.frames.clear()
    }

    fun release() {}
}

class OnlineRecognizerConfig(
    var featureConfig: FeatureConfig = FeatureConfig(),
    var onlineModelConfig: OnlineModelConfig = OnlineModelConfig(),
    var enableEndpoint: Boolean = false,
    var endpointConfig: EndpointConfig = EndpointConfig(),
    var decodingMethod: String = "greedy_search",
) {
    class Builder(private val config: OnlineRecognizerConfig = OnlineRecognizerConfig()) {
        fun setFeatureConfig(value: FeatureConfig) = apply { config.featureConfig = value }
        fun setOnlineModelConfig(value: OnlineModelConfig) = apply { config.onlineModelConfig = value }
        fun setEnableEndpoint(value: Boolean) = apply { config.enableEndpoint = value }
        fun setEndpointConfig(value: EndpointConfig) = apply { config.endpointConfig = value }
        fun setDecodingMethod(value: String) = apply { config.decodingMethod = value }
        fun build() = config
    }

    companion object {
        fun builder() = Builder()
    }
}

class FeatureConfig(var sampleRate: Int = 16_000, var featureDim: Int = 80) {
    class Builder(private val config: FeatureConfig = FeatureConfig()) {
        fun setSampleRate(value: Int) = apply { config.sampleRate = value }
        fun setFeatureDim(value: Int) = apply { config.featureDim = value }
        fun build() = config
    }

    companion object {
        fun builder() = Builder()
    }
}

class OnlineModelConfig(
    var transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    var tokens: String = "",
    var modelType: String = "",
    var numThreads: Int = 1,
    var debug: Boolean = false,
) {
    class Builder(private val config: OnlineModelConfig = OnlineModelConfig()) {
        fun setTransducer(value: OnlineTransducerModelConfig) = apply { config.transducer = value }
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

class OnlineTransducerModelConfig(var encoder: String = "", var decoder: String = "", var joiner: String = "") {
    class Builder(private val config: OnlineTransducerModelConfig = OnlineTransducerModelConfig()) {
        fun setEncoder(value: String) = apply { config.encoder = value }
        fun setDecoder(value: String) = apply { config.decoder = value }
        fun setJoiner(value: String) = apply { config.joiner = value }
        fun build() = config
    }

    companion object {
        fun builder() = Builder()
    }
}

/**
 * All three rules default to zeros in this stub, so with endpointing on, isEndpoint is true on
 * every call, even before any frame. The library's default rules need trailing silence or a long
 * utterance.
 */
class EndpointConfig(
    var rule1: EndpointRule = EndpointRule(),
    var rule2: EndpointRule = EndpointRule(),
    var rule3: EndpointRule = EndpointRule(),
) {
    class Builder(private val config: EndpointConfig = EndpointConfig()) {
        fun setRule1(value: EndpointRule) = apply { config.rule1 = value }
        fun setRule2(value: EndpointRule) = apply { config.rule2 = value }
        fun setRule3(value: EndpointRule) = apply { config.rule3 = value }
        fun build() = config
    }

    companion object {
        fun builder() = Builder()
    }
}

class EndpointRule(
    var mustContainNonSilence: Boolean = false,
    var minTrailingSilence: Float = 0f,
    var minUtteranceLength: Float = 0f,
) {
    class Builder(private val config: EndpointRule = EndpointRule()) {
        fun setMustContainNonSilence(value: Boolean) = apply { config.mustContainNonSilence = value }
        fun setMinTrailingSilence(value: Float) = apply { config.minTrailingSilence = value }
        fun setMinUtteranceLength(value: Float) = apply { config.minUtteranceLength = value }
        fun build() = config
    }

    companion object {
        fun builder() = Builder()
    }
}
