package app.speech

/** Fixed-capacity buffer of the most recent audio, addressed by a running sample index. */
internal class RingBuffer(private val capacity: Int) {
    private val samples = FloatArray(capacity)
    private var totalWritten = 0L

    fun write(data: FloatArray) {
        for (sample in data) {
            // Once full, each write overwrites the oldest sample.
            samples[(totalWritten % capacity).toInt()] = sample
            totalWritten++
        }
    }

    /** Returns the absolute sample range [from, to), clamped to what is still retained. */
    fun read(from: Long, to: Long): FloatArray {
        // Only the last capacity samples survive. With capacity 100 and 250 written, indices 150
        // to 249 remain.
        val start = from.coerceAtLeast(totalWritten - capacity).coerceAtLeast(0)
        val end = to.coerceAtMost(totalWritten)
        if (end <= start) return FloatArray(0)
        return FloatArray((end - start).toInt()) { samples[((start + it) % capacity).toInt()] }
    }
}
