/*
 * Runs streaming speech recognition for several audio channels on one background thread and turns
 * the fed samples into changing partial captions and finished caption segments. start() launches
 * the worker and blocks until the shared recognizer and one stream per channel exist, and it
 * rethrows any setup error. feed() queues chunks, which the worker takes in order, decodes on
 * their channel's stream and reports through CaptionListener on the worker thread. close() queues
 * a stop marker, after which the worker finishes every stream, emits its last segments and
 * releases the native objects.
 */
package app.speech

import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue

class OnlineCaptioner(
    private val modelLoader: Transcriber,
    private val modelSpec: AsrModelSpec,
    private val channelCount: Int,
    private val listener: CaptionListener,
) : AutoCloseable {
    /**
     * Cleared by close() or by a worker failure, after which feed() drops chunks and a repeated
     * close() does nothing.
     */
    @Volatile private var running = true
    @Volatile private var failure: Throwable? = null
    /**
     * Counted down once the worker's setup ends, whether it succeeds or fails, so start() sees any
     * setup error in failure.
     */
    private val readyLatch = CountDownLatch(1)
    private val chunkQueue = LinkedBlockingQueue<AudioChunk>()
    /**
     * Sentinel matched by identity, so the loop breaks before its channel of -1 could be used as
     * an index.
     */
    private val stopChunk = AudioChunk(channel = -1, samples = FloatArray(0))

    fun start() {
        Thread({ runWorker(this) }, "voicekit-captions").apply {
            isDaemon = true
            start()
        }
        readyLatch.await()
        failure?.let { throw it }
    }

    fun feed(channel: Int, samples: FloatArray) {
        // A worker's failure is rethrown. Chunks for an unknown channel, or sent after close, are
        // dropped silently.
        failure?.let { throw it }
        if (!running || channel !in 0 until channelCount) return
        chunkQueue.offer(AudioChunk(channel, samples))
    }

    override fun close() {
        if (!running) return
        running = false
        // The marker queues behind chunks already offered, so those are still decoded before the
        // streams are finished.
        chunkQueue.offer(stopChunk)
    }

    private fun recognizeLoop() {
        val channels: List<ChannelState>
        val recognizer: OnlineRecognizer
        try {
            recognizer = modelLoader.createStreamingRecognizer(modelSpec)
            channels = List(channelCount) { ChannelState(it, recognizer.createStream()) }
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
                state.stream.acceptWaveform(chunk.samples, SAMPLE_RATE)
                // The running sample count is the channel's clock; 32000 samples at 16 kHz give
                // 2000 ms.
                state.processedSamples += chunk.samples.size
                processStream(state, recognizer)
            }
            // After stop, marking input finished lets the decoder flush its tail, and
            // finishSegment emits any remaining text even without an endpoint.
            channels.forEach { state ->
                state.stream.inputFinished()
                processStream(state, recognizer)
                finishSegment(state, recognizer)
            }
        } catch (error: Throwable) {
            // A failing worker stops taking audio, and the next feed() rethrows its error.
            failure = error
            running = false
        } finally {
            // Each release is wrapped on its own, so one failure does not skip the rest.
            channels.forEach { runCatching { it.stream.release() } }
            runCatching { recognizer.release() }
        }
    }

    private fun processStream(state: ChannelState, recognizer: OnlineRecognizer) {
        // Decodes every frame that is ready before reading text, so the partial reflects all audio
        // accepted so far.
        while (recognizer.isReady(state.stream)) {
            recognizer.decode(state.stream)
        }
        val text = TextFormatter.formatText(recognizer.getResult(state.stream).text)
        // A partial is sent only when the formatted text changes, not on every chunk.
        if (text != state.lastText) {
            state.lastText = text
            listener.onPartial(
                channel = state.channel,
                textNative = text,
                dispatchMs = state.processedSamples.toMs(),
            )
        }
        if (recognizer.isEndpoint(state.stream)) {
            finishSegment(state, recognizer)
        }
    }

    private fun finishSegment(state: ChannelState, recognizer: OnlineRecognizer) {
        val result = recognizer.getResult(state.stream)
        val text = TextFormatter.formatText(result.text)
        if (text.isNotEmpty()) {
            // Result timestamps are treated as seconds since the last reset and are added to the
            // time where that segment began; lastEmitted 48000 samples (3000 ms) plus a first
            // timestamp of 0.4 s gives 3400 ms, and no timestamps give 3000 ms.
            val segmentStartMs = state.lastEmitted.toMs() + ((result.timestamps.firstOrNull() ?: 0f) * 1000).toLong()
            listener.onResult(
                channel = state.channel,
                result = CaptionResult(
                    startMs = segmentStartMs,
                    endMs = state.processedSamples.toMs(),
                    textNative = text,
                ),
            )
        }
        // An empty partial tells the listener to clear its pending caption once the segment is
        // final.
        if (state.lastText.isNotEmpty()) {
            state.lastText = ""
            listener.onPartial(
                channel = state.channel,
                textNative = "",
                dispatchMs = state.processedSamples.toMs(),
            )
        }
        // Resetting starts a new segment, and lastEmitted records where it begins for the next
        // start time.
        recognizer.reset(state.stream)
        state.lastEmitted = state.processedSamples
    }

    private class ChannelState(
        val channel: Int,
        val stream: OnlineStream,
        var processedSamples: Long = 0,
        var lastEmitted: Long = 0,
        var lastText: String = "",
    )

    private class AudioChunk(val channel: Int, val samples: FloatArray)

    /**
     * Integer division truncates, so 8 samples map to 0 ms and 16000 map to 1000 ms.
     */
    private fun Long.toMs(): Long = this * 1000 / SAMPLE_RATE

    private companion object {
        const val SAMPLE_RATE = 16000

        fun runWorker(captioner: OnlineCaptioner) {
            captioner.recognizeLoop()
        }
    }

    interface CaptionListener {
        fun onPartial(channel: Int, textNative: String, dispatchMs: Long)

        fun onResult(channel: Int, result: CaptionResult)
    }
}
