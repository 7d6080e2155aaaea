// Stand-in for the sherpa-onnx Java API (see README): a window is speech when its RMS is at
// least 0.01.
package com.k2fsa.sherpa.onnx

import kotlin.math.sqrt

class SpeechSegment(val start: Int, val samples: FloatArray)

/**
 * threshold, numThreads and debug are ignored in this stub, where a window counts as speech by
 * loudness alone. The library compares the Silero model's speech probability with threshold.
 */
class Vad(config: VadModelConfig) {
    private val silero = config.sileroVadModelConfig
    private val rate = config.sampleRate
    private var pending = FloatArray(0)
    private var position = 0
    private val ready = ArrayDeque<SpeechSegment>()
    private var open = false
    private var start = 0
    private var buffer = FloatArray(0)
    private var speechSamples = 0
    private var silenceSamples = 0
    private var lastSpeechEnd = 0

    init {
        ToneCode.requireFile(silero.model)
    }

    fun acceptWaveform(samples: FloatArray) {
        pending += samples
        val size = silero.windowSize
        var offset = 0
        while (pending.size - offset >= size) {
            accept(pending.copyOfRange(offset, offset + size))
            offset += size
        }
        pending = pending.copyOfRange(offset, pending.size)
    }

    private fun accept(window: FloatArray) {
        val speech = sqrt(window.sumOf { it.toDouble() * it } / window.size) >= 0.01
        val at = position
        position += window.size
        if (!open) {
            if (!speech) {
                speechSamples = 0
                return
            }
            if (speechSamples == 0) {
                start = at
                buffer = FloatArray(0)
            }
            buffer += window
            speechSamples += window.size
            if (speechSamples >= silero.minSpeechDuration * rate) {
                open = true
                silenceSamples = 0
                lastSpeechEnd = buffer.size
            }
            return
        }
        buffer += window
        if (speech) {
            silenceSamples = 0
            lastSpeechEnd = buffer.size
        } else {
            silenceSamples += window.size
        }
        if (silenceSamples >= silero.minSilenceDuration * rate) {
            close()
        } else if (buffer.size >= silero.maxSpeechDuration * rate) {
            // The cut segment goes out, and a new one opens right after it.
            close()
            open = true
            start = position
            lastSpeechEnd = 0
        }
    }

    /** Emits the open segment up to its last speech window. */
    private fun close() {
        if (lastSpeechEnd > 0) ready.addLast(SpeechSegment(start, buffer.copyOf(lastSpeechEnd)))
        open = false
        buffer = FloatArray(0)
        speechSamples = 0
        silenceSamples = 0
    }

    fun empty(): Boolean = ready.isEmpty()

    fun front(): SpeechSegment = ready.first()

    fun pop() {
        ready.removeFirst()
    }

    fun flush() {
        if (open) close()
    }

    fun isSpeechDetected(): Boolean = open

    /**
     * Does nothing here, whereas the library's release frees the native detector.
     */
    fun release() {}
}

class VadModelConfig(
    var sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    var sampleRate: Int = 16_000,
    var numThreads: Int = 1,
    var debug: Boolean = false,
) {
    class Builder(private val config: VadModelConfig = VadModelConfig()) {
        fun setSileroVadModelConfig(value: SileroVadModelConfig) = apply { config.sileroVadModelConfig = value }
        fun setSampleRate(value: Int) = apply { config.sampleRate = value }
        fun setNumThreads(value: Int) = apply { config.numThreads = value }
        fun setDebug(value: Boolean) = apply { config.debug = value }
        fun build() = config
    }

    companion object {
        fun builder() = Builder()
    }
}

class SileroVadModelConfig(
    var model: String = "",
    var threshold: Float = 0.5f,
    var minSilenceDuration: Float = 0.25f,
    var minSpeechDuration: Float = 0.25f,
    var windowSize: Int = 512,
    var maxSpeechDuration: Float = 5f,
) {
    class Builder(private val config: SileroVadModelConfig = SileroVadModelConfig()) {
        fun setModel(value: String) = apply { config.model = value }
        fun setThreshold(value: Float) = apply { config.threshold = value }
        fun setMinSilenceDuration(value: Float) = apply { config.minSilenceDuration = value }
        fun setMinSpeechDuration(value: Float) = apply { config.minSpeechDuration = value }
        fun setWindowSize(value: Int) = apply { config.windowSize = value }
        fun setMaxSpeechDuration(value: Float) = apply { config.maxSpeechDuration = value }
        fun build() = config
    }

    companion object {
        fun builder() = Builder()
    }
}
