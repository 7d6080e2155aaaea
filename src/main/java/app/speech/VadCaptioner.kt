/*
 * Captions several audio channels by finding speech with one voice-activity detector per channel
 * and decoding each utterance with a shared offline recognizer on one background thread. The
 * start, feed and close lifecycle works as in the streaming captioner, and setup first checks that
 * the model is installed. Each channel keeps a short rolling pre-roll of recent audio, so a
 * segment includes sound from just before speech was detected. An open segment is decoded when the
 * detector completes one, when it reaches 8 s, or at close, and it is dropped after more than 2 s
 * of silence. Results carry times taken from the channel's own sample count.
 */
package app.speech

import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.Vad
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue

class VadCaptioner(
    private val modelLoader: Transcriber,
    private val modelSpec: AsrModelSpec,
    private val channelCount: Int,
    private val listener: SegmentListener,
    private val language: String?,
) : AutoCloseable {
    @Volatile private var running = true
    @Volatile private var failure: Throwable? = null
    private val readyLatch = CountDownLatch(1)
    private val chunkQueue = LinkedBlockingQueue<AudioChunk>()
    private val stopChunk = AudioChunk(channel = -1, samples = FloatArray(0))

    fun start() {
        Thread({ runWorker(this) }, "voicekit-live").apply {
            isDaemon = true
            start()
        }
        readyLatch.await()
        failure?.let { throw it }
    }

    fun feed(channel: Int, samples: FloatArray) {
        failure?.let { throw it }
        if (!running || channel !in 0 until channelCount) return
        chunkQueue.offer(AudioChunk(channel, samples))
    }

    override fun close() {
        if (!running) return
        running = false
        chunkQueue.offer(stopChunk)
    }

    private fun recognizeLoop() {
        val channels: List<VadChannel>
        val recognizer: OfflineRecognizer
        try {
            // A failed check throws IllegalStateException, which the catch below stores so that
            // start() rethrows it.
            check(modelLoader.isDownloaded(modelSpec)) {
                "model ${modelSpec.id} is not installed"
            }
            recognizer = modelLoader.createOfflineRecognizer(modelSpec, language)
            channels = List(channelCount) { VadChannel(it, modelLoader.createVad()) }
        } catch (error: Throwable) {
            failure = error
            running = false
            readyLatch.countDown()
            return
        }
        readyLatch.countDown()

        try {
            while (true) {
                val chunk = chunkQueue.take()
                if (chunk === stopChunk) break
                val state = channels[chunk.channel]
                processVad(state, chunk.samples, recognizer)
            }
            // Segments left in a detector after flushing are popped without decoding; only a
            // channel's open segment is decoded here.
            channels.forEach { state ->
                state.vad.flush()
                while (!state.vad.empty()) {
                    state.vad.pop()
                }
                state.currentSegment?.let { buffer ->
                    decodeSegment(state, buffer.copyRange(0, buffer.size), state.segmentStart, recognizer)
                }
                // Closes a speech span that is still open, so the listener never remains in the
                // speaking state.
                if (state.speaking) {
                    listener.onSpeechChanged(state.channel, false)
                }
            }
        } catch (error: Throwable) {
            // A failing worker stops taking audio, and the next feed() rethrows its error.
            failure = error
            running = false
        } finally {
            channels.forEach { runCatching { it.vad.release() } }
            runCatching { recognizer.release() }
        }
    }

    private fun processVad(state: VadChannel, samples: FloatArray, recognizer: OfflineRecognizer) {
        state.processed += samples.size
        // While a segment is open, samples go into it; otherwise they go to the pre-roll, which is
        // trimmed to its newest KEEP_SAMPLES (9600, 0.6 s).
        state.currentSegment?.append(samples) ?: run {
            state.buffer.append(samples)
            if (state.buffer.size > KEEP_SAMPLES) {
                state.buffer.discard(state.buffer.size - KEEP_SAMPLES)
            }
        }

        // The detector takes fixed 512-sample windows, and the leftover carries to the next call;
        // 100 pending plus 1000 new samples give two windows and 76 pending.
        val data = if (state.pending.isEmpty()) samples else state.pending + samples
        var offset = 0
        while (offset + WINDOW_SIZE <= data.size) {
            state.vad.acceptWaveform(data.copyOfRange(offset, offset + WINDOW_SIZE))
            offset += WINDOW_SIZE
        }
        state.pending = data.copyOfRange(offset, data.size)

        val speaking = state.vad.isSpeechDetected()
        // A new segment starts with the pre-roll, dated back by its length; at processed 48000
        // with 9600 buffered, segmentStart is 38400 (2400 ms).
        if (speaking && state.currentSegment == null) {
            val buffer = SampleBuffer()
            buffer.append(state.buffer.copyRange(0, state.buffer.size))
            state.currentSegment = buffer
            state.segmentStart = state.processed - state.buffer.size
            state.buffer.clear()
        }

        // The listener hears only transitions, not each chunk.
        if (speaking != state.speaking) {
            state.speaking = speaking
            listener.onSpeechChanged(state.channel, speaking)
        }

        state.currentSegment?.let { buffer ->
            if (buffer.size >= MAX_BUFFER_SAMPLES) {
                // Once an open segment reaches 128000 samples (8 s), the first cut samples are
                // decoded and dropped, with cut sought between 5 s and 8 s, and segmentStart
                // advances by cut so later times stay aligned.
                val cut = SilenceSplitter.findQuietPoint(buffer.data, MIN_SEGMENT_SAMPLES, MAX_BUFFER_SAMPLES)
                decodeSegment(state, buffer.copyRange(0, cut), state.segmentStart, recognizer)
                buffer.discard(cut)
                state.segmentStart += cut
            }
        }

        // When the detector has completed segments, its own samples are decoded only if no segment
        // is open; otherwise they are discarded and the whole open buffer with its pre-roll is
        // decoded instead. The segment then closes, and the return skips silence counting.
        if (!state.vad.empty()) {
            while (!state.vad.empty()) {
                val segment = state.vad.front()
                state.vad.pop()
                if (state.currentSegment == null) {
                    decodeSegment(state, segment.samples, segment.start.toLong(), recognizer)
                }
            }
            state.currentSegment?.let { buffer ->
                decodeSegment(state, buffer.copyRange(0, buffer.size), state.segmentStart, recognizer)
            }
            state.currentSegment = null
            state.silenceSamples = 0
            return
        }

        // Non-speech chunks count toward silence while a segment is open; beyond 32000 samples (2
        // s) the segment is dropped without decoding.
        if (!speaking && state.currentSegment != null) {
            state.silenceSamples += samples.size
            if (state.silenceSamples > MAX_SILENCE_SAMPLES) {
                state.currentSegment = null
                state.silenceSamples = 0
            }
        } else {
            state.silenceSamples = 0
        }
    }

    private fun decodeSegment(
        state: VadChannel,
        samples: FloatArray,
        startSample: Long,
        recognizer: OfflineRecognizer,
    ) {
        if (samples.isEmpty()) return
        // Each segment gets its own stream, released in the finally block even if decoding throws.
        val stream = recognizer.createStream()
        try {
            stream.acceptWaveform(samples, SAMPLE_RATE)
            recognizer.decode(stream)
            // The text is trimmed and has repeats collapsed, and blank results are not reported.
            val text = TextDeduper.collapseRepeatedText(
                ByteTextCodec.encode(recognizer.getResult(stream).text).trim(),
            )
            if (!BlankChecker.isBlank(text)) {
                // startSample 38400 gives 2400 ms, and 32000 samples add 2000 ms, so the segment
                // ends at 4400 ms.
                val startMs = startSample * 1000 / SAMPLE_RATE
                val endMs = startMs + samples.size * 1000L / SAMPLE_RATE
                listener.onResult(state.channel, CaptionResult(startMs, endMs, text))
            }
        } finally {
            stream.release()
        }
    }

    private class VadChannel(
        val channel: Int,
        val vad: Vad,
        var pending: FloatArray = FloatArray(0),
        var processed: Long = 0,
        val buffer: SampleBuffer = SampleBuffer(KEEP_SAMPLES * 2),
        var currentSegment: SampleBuffer? = null,
        var segmentStart: Long = 0,
        var speaking: Boolean = false,
        var silenceSamples: Int = 0,
    )

    private class AudioChunk(val channel: Int, val samples: FloatArray)

    /**
     * A growable sample array whose size marks how much of data is valid, with a default of 10 s
     * of capacity.
     */
    private class SampleBuffer(capacity: Int = SAMPLE_RATE * 10) {
        var data: FloatArray = FloatArray(capacity)
            private set
        var size: Int = 0
            private set

        fun append(samples: FloatArray) {
            if (size + samples.size > data.size) {
                // Grows to double the capacity or to the exact need, whichever is larger, so
                // repeated appends copy rarely.
                data = data.copyOf(maxOf(data.size * 2, size + samples.size))
            }
            samples.copyInto(data, destinationOffset = size)
            size += samples.size
        }

        fun discard(count: Int) {
            // Shifts the remaining samples to the front; count must not exceed size.
            data.copyInto(data, startIndex = count, endIndex = size)
            size -= count
        }

        /**
         * Reads the backing array directly, so callers keep to stays within size.
         */
        fun copyRange(from: Int, to: Int): FloatArray = data.copyOfRange(from, to)

        fun clear() {
            // Keeps the array, so later appends reuse its capacity.
            size = 0
        }
    }

    private companion object {
        const val SAMPLE_RATE = 16000

        /**
         * 512 samples are 32 ms at 16 kHz.
         */
        const val WINDOW_SIZE = 512
        val KEEP_SAMPLES = SAMPLE_RATE * 6 / 10
        val MAX_BUFFER_SAMPLES = SAMPLE_RATE * 8
        val MIN_SEGMENT_SAMPLES = SAMPLE_RATE * 5
        val MAX_SILENCE_SAMPLES = SAMPLE_RATE * 2

        fun runWorker(captioner: VadCaptioner) {
            captioner.recognizeLoop()
        }
    }

    interface SegmentListener {
        /**
         * The empty default lets listeners implement only onResult.
         */
        fun onSpeechChanged(channel: Int, speaking: Boolean) {
        }

        fun onResult(channel: Int, result: CaptionResult)
    }
}
