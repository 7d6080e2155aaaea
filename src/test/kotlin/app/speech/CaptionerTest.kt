/*
 * Feeds tone audio to OnlineCaptioner and VadCaptioner on several channels and checks the listener
 * calls they make from their worker thread. Each test installs a tones model whose tokens file
 * decides the text, token 0 being a 200 Hz tone and token 1 a 300 Hz tone. Captioners are started
 * before feeding and closed afterwards, and a listener error comes back out of a later feed.
 */
package app.speech

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Collections

class CaptionerTest {
    @TempDir
    lateinit var dir: File

    /**
     * Synchronized because listeners append from the captioner's thread while the test thread
     * counts and filters the list.
     */
    private val events: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Feeds each channel's audio in 0.1 s chunks, channels taking turns. */
    private fun feed(feed: (Int, FloatArray) -> Unit, vararg channels: FloatArray) {
        // 1,600 samples are 0.1 s at 16 kHz; a channel whose audio has ended is skipped while
        // longer ones go on.
        for (offset in 0 until channels.maxOf { it.size } step 1600) {
            channels.forEachIndexed { channel, audio ->
                if (offset < audio.size) feed(channel, audio.copyOfRange(offset, minOf(offset + 1600, audio.size)))
            }
        }
    }

    /** Waits for the worker thread to report [count] results. */
    private fun awaitResults(count: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s and returns quietly on timeout, leaving the assertions
        // that follow to report what is missing.
        while (events.count { it.startsWith("result") } < count && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    /** A streaming model of the tone stand-in with [tokens] as its tokens file. */
    private fun streamingSpec(models: File, tokens: String) = Tones.install(
        models,
        "streaming",
        ModelType.STREAMING_ZIPFORMER,
        "en",
        mapOf(
            ModelFileKind.ENCODER to "encoder",
            ModelFileKind.DECODER to "decoder",
            ModelFileKind.JOINER to "joiner",
            ModelFileKind.TOKENS to tokens,
        ),
    )

    @Test
    fun `streaming captions give partial texts and one result per utterance and channel`() {
        val models = File(dir, "models")
        // Token 0 reads hello and token 1 world, matching the 200 Hz and 300 Hz tones fed below.
        val spec = streamingSpec(models, "▁hello 0\n▁world 1\n")
        val listener = object : OnlineCaptioner.CaptionListener {
            override fun onPartial(channel: Int, textNative: String, dispatchMs: Long) {
                events += "partial $channel $textNative @$dispatchMs"
            }

            override fun onResult(channel: Int, result: CaptionResult) {
                events += "result $channel $result"
            }
        }
        val captioner = OnlineCaptioner(Transcriber(ModelDownloader(models)), spec, 2, listener)
        captioner.start()

        // Channel 0 speaks tokens 0 and 1 from 0.5 to 1.1 s, is silent for 1 s, then speaks token
        // 1 from 2.1 to 2.4 s; channel 1 speaks token 1 from 0.2 to 0.6 s.
        feed(
            captioner::feed,
            Tones.speech(null to 0.5, 0 to 0.3, 1 to 0.3, null to 1.0, 1 to 0.3, null to 0.2),
            Tones.speech(null to 0.2, 1 to 0.4, null to 1.0),
        )
        // The last utterance of channel 0 has no endpoint yet: close() drains it.
        captioner.close()
        awaitResults(3)

        // Each endpoint falls 0.8 s into silence, 1.1 + 0.8 = 1.9 s on channel 0 and 0.6 + 0.8 =
        // 1.4 s on channel 1, and the drained result ends with the audio at 2.6 s. Sorting on the
        // first eight characters groups by channel and keeps each channel's order.
        assertEquals(
            listOf(
                "result 0 CaptionResult(startMs=500, endMs=1900, textNative=Hello world)",
                "result 0 CaptionResult(startMs=2100, endMs=2600, textNative=World)",
                "result 1 CaptionResult(startMs=200, endMs=1400, textNative=World)",
            ),
            events.filter { it.startsWith("result") }.sortedBy { it.take(8) },
        )
        // Each partial arrives 0.2 s after its token starts, 0.5 to 0.7 and 0.8 to 1.0, and an
        // empty partial follows each result, at 1.9 and 2.6 s.
        assertEquals(
            listOf(
                "partial 0 Hello @700",
                "partial 0 Hello world @1000",
                "partial 0  @1900",
                "partial 0 World @2300",
                "partial 0  @2600",
            ),
            events.filter { it.startsWith("partial 0") },
        )
    }

    @Test
    fun `VAD captions report speech on and off and one result per utterance`() {
        val models = File(dir, "models")
        val spec = Tones.installWhisper(models, "en", "Hello".toByteArray(), " world".toByteArray())
        val listener = object : VadCaptioner.SegmentListener {
            override fun onSpeechChanged(channel: Int, speaking: Boolean) {
                events += "speech $channel $speaking"
            }

            override fun onResult(channel: Int, result: CaptionResult) {
                events += "result $channel ${result.textNative}"
            }
        }
        val captioner = VadCaptioner(Transcriber(ModelDownloader(models)), spec, 2, listener, "en")
        captioner.start()

        // Only channel 0 speaks; channel 1 is silent throughout and must send no event, since the
        // whole list is compared.
        feed(
            captioner::feed,
            Tones.speech(null to 0.5, 0 to 0.3, 1 to 0.3, null to 1.0, 1 to 0.3, null to 1.0),
            Tones.speech(null to 1.0),
        )
        awaitResults(2)
        captioner.close()

        // Speech-off comes before its result, and the second utterance, token 1 alone, gives world
        // in lowercase, unlike the streaming captions.
        assertEquals(
            listOf("speech 0 true", "speech 0 false", "result 0 Hello world", "speech 0 true", "speech 0 false", "result 0 world"),
            events.toList(),
        )
    }

    @Test
    fun `VAD captions refuse to start on a model that is not complete`() {
        val models = File(dir, "models")
        val spec = Tones.installWhisper(models, "en", "Hello".toByteArray())
        // One extra byte makes the encoder's length differ from the size recorded in the spec, so
        // the model no longer counts as installed.
        File(models, "tones/encoder.txt").appendText("!")
        val listener = object : VadCaptioner.SegmentListener {
            override fun onResult(channel: Int, result: CaptionResult) = Unit
        }

        val error = assertThrows(IllegalStateException::class.java) {
            VadCaptioner(Transcriber(ModelDownloader(models)), spec, 1, listener, null).start()
        }
        assertTrue("not installed" in error.message!!)
    }

    @Test
    fun `a failing listener stops captioning and the next feed rethrows its error`() {
        val models = File(dir, "models")
        val spec = Tones.installWhisper(models, "en", "Hello".toByteArray())
        val streaming = streamingSpec(models, "▁hello 0\n")
        val transcriber = Transcriber(ModelDownloader(models))
        val online = OnlineCaptioner(
            transcriber,
            streaming,
            1,
            object : OnlineCaptioner.CaptionListener {
                override fun onPartial(channel: Int, textNative: String, dispatchMs: Long) = error("listener failed")

                override fun onResult(channel: Int, result: CaptionResult) = Unit
            },
        )
        val vad = VadCaptioner(
            transcriber,
            spec,
            1,
            object : VadCaptioner.SegmentListener {
                override fun onSpeechChanged(channel: Int, speaking: Boolean) = error("listener failed")

                override fun onResult(channel: Int, result: CaptionResult) = Unit
            },
            "en",
        )
        val tone = Tones.speech(0 to 0.1)
        // Both captioners share one transcriber; up to 100 feeds of a 0.1 s tone, 20 ms apart,
        // give the worker time to hit the listener's error() and hand it back through feed.
        for ((start, feed) in listOf(online::start to online::feed, vad::start to vad::feed)) {
            start()
            val error = assertThrows(IllegalStateException::class.java) {
                repeat(100) {
                    feed(0, tone)
                    Thread.sleep(20)
                }
            }
            assertEquals("listener failed", error.message)
        }
    }
}
