package app.speech

import kotlin.math.ceil

/**
 * Streaming linear-interpolation audio resampler with phase continuity.
 * Input that does not yet yield a whole output sample is kept for the next call.
 */
class Resampler(private val fromRate: Int, private val toRate: Int) {
    /**
     * Input samples advanced per output sample, e.g. 48000 to 16000 gives 3.0.
     */
    private val ratio = fromRate.toDouble() / toRate

    /** Input samples carried across calls, starting at the integer part of the read position. */
    private var pending = EMPTY

    /** Fractional read position of the next output relative to [pending]. */
    private var phase = 0.0

    fun isPassThrough(): Boolean = fromRate == toRate

    /**
     * Resamples [input] and returns however many complete output samples are
     * available now; the tail stays buffered for the next call (or [flush]).
     */
    fun resample(input: FloatArray): FloatArray {
        if (isPassThrough()) return input
        if (input.isEmpty()) return EMPTY

        val samples = if (pending.isEmpty()) input else pending + input
        // Interpolation reads two neighbouring samples.
        if (samples.size < 2) {
            pending = samples
            return EMPTY
        }

        // Upper bound on outputs. With 10 samples, phase 0 and ratio 3, outputs come from
        // positions 0, 3 and 6; 9 stays pending with phase 0.
        val expected = (samples.size - 1 - phase) / ratio
        val capacity = if (expected <= 0.0) 0 else ceil(expected).toInt()
        if (capacity <= 0) {
            pending = samples
            return EMPTY
        }

        val produced = FloatArray(capacity)
        var count = 0
        var position = phase
        // The position check also covers rounding, so base + 1 stays in range.
        while (count < capacity && position + 1 < samples.size) {
            val base = position.toInt()
            val fraction = (position - base).toFloat()
            produced[count++] = samples[base] * (1f - fraction) + samples[base + 1] * fraction
            position += ratio
        }

        // Keep the input from the next read point onward.
        val consumed = position.toInt().coerceAtMost(samples.size)
        pending = samples.copyOfRange(consumed, samples.size)
        phase = position - consumed
        return if (count == capacity) produced else produced.copyOf(count)
    }

    /** Emits the last buffered input sample, if any, and resets the stream state. */
    fun flush(): FloatArray {
        // Any fractional phase is dropped.
        if (isPassThrough() || pending.isEmpty()) return EMPTY
        val last = pending[pending.size - 1]
        pending = EMPTY
        phase = 0.0
        return floatArrayOf(last)
    }

    private companion object {
        private val EMPTY = FloatArray(0)
    }
}
