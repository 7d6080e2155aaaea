package app.speech

import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineMoonshineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.SpokenLanguageIdentification
import com.k2fsa.sherpa.onnx.SpokenLanguageIdentificationConfig
import com.k2fsa.sherpa.onnx.SpokenLanguageIdentificationWhisperConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale
import kotlin.math.sqrt

/**
 * Turns a recording into text with sherpa-onnx.
 *
 * Silero VAD cuts the audio into speech segments and an offline recognizer
 * decodes each of them. Every decoded part records the language the model
 * reported for it. When no language was asked for and the model has none of
 * its own, parts in secondary languages are decoded once more with the
 * dominant language pinned.
 */
class Transcriber(
    private val downloader: ModelDownloader,
    private val reader: AudioSampleReader = AudioSampleReader(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val numThreads: Int = Runtime.getRuntime().availableProcessors().coerceIn(1, 4),
) {
    // Only one transcription runs at a time.
    private val mutex = Mutex()

    fun isDownloaded(spec: AsrModelSpec): Boolean = downloader.isComplete(spec)

    /**
     * Transcribe the first [sampleLimit] samples of [file] (null = all).
     * [language] pins the decoding language and disables the second pass
     * for secondary languages. [timestamps] (ms) become extra cut points
     * inside the VAD segments.
     */
    suspend fun transcribe(
        file: File,
        spec: AsrModelSpec,
        onProgress: (Float) -> Unit = {},
        sampleLimit: Int? = null,
        language: String? = null,
        timestamps: List<Long> = emptyList(),
    ): TranscriptionResult = mutex.withLock {
        // Pins must ascend. computeChunkBoundaries accepts a pin only if it lies past the last
        // accepted cut, so an unsorted list would quietly lose pins.
        runTranscription(file, spec, onProgress, sampleLimit, language, timestamps.sorted())
    }

    private suspend fun runTranscription(
        file: File,
        spec: AsrModelSpec,
        onProgress: (Float) -> Unit,
        sampleLimit: Int?,
        language: String?,
        timestamps: List<Long>,
    ): TranscriptionResult = withContext(dispatcher) {
        // The ladder needs a Whisper model with no language of its own and no language asked for.
        val ladder = language == null && spec.languageParam.isEmpty() &&
                spec.family == ModelType.WHISPER
        // Detection reads the file once more, and the second pass reads it again, so a full run
        // can read the file three times.
        val detected = if (ladder && spec.detectsLanguage) detectLanguage(file, sampleLimit) else null
        // A detected "en" is not pinned. That keeps language null, so the second pass can still
        // run. Any other detected code pins both passes and turns the second pass off.
        val language = language ?: detected?.takeIf { it != "en" }
        // Windows are 512 samples at 16 kHz, and a segment closes after at most 28 s of speech.
        val vad = Vad(
            VadModelConfig.builder()
                .setSileroVadModelConfig(
                    SileroVadModelConfig.builder()
                        .setModel(downloader.vadFile().absolutePath)
                        .setThreshold(0.5f)
                        .setMinSilenceDuration(0.35f)
                        .setMinSpeechDuration(0.25f)
                        .setWindowSize(512)
                        .setMaxSpeechDuration(28f)
                        .build()
                )
                .setSampleRate(16_000)
                .setNumThreads(1)
                .setDebug(false)
                .build()
        )

        val results = ArrayList<SegmentResult>()
        // The primary's verdict per decoded part, kept for the second pass:
        // language and duration in ms decide which parts are decoded again.
        val primaryCuts = ArrayList<Segment>()
        // The last 60 s of audio fed to the VAD, used to pad segment starts.
        val audio = RingBuffer(960_000)
        var leftover = FloatArray(0)
        var recognizer: OfflineRecognizer? = null
        try {
            val total = reader.readSamples(
                audioFile = file,
                onProgress = { onProgress(it.coerceIn(0f, 1f)) },
                sampleLimit = sampleLimit
            ) { samples ->
                val buffer = if (leftover.isEmpty()) samples else leftover + samples
                var offset = 0
                // The VAD gets whole 512-sample windows (32 ms at 16 kHz). Any tail shorter than a
                // window waits in leftover for the next read.
                while (offset + 512 <= buffer.size) {
                    val window = buffer.copyOfRange(
                        offset,
                        offset + 512
                    )
                    // The ring is written before the VAD sees the window. The audio just before a
                    // segment start is then already there when drainVad pads that segment.
                    audio.write(window)
                    vad.acceptWaveform(window)
                    offset += 512
                    // Draining after every window decodes each segment as soon as it closes
                    // instead of holding it until the end.
                    recognizer = drainVad(vad, recognizer, spec, language, audio, timestamps, primaryCuts, results)
                }
                // offset 0 means not even one window fit, so the buffer is carried whole without a
                // copy.
                leftover = if (offset == 0) buffer else buffer.copyOfRange(offset, buffer.size)
            }
            // No samples were read. The finally below still releases the VAD.
            if (total == 0L) {
                return@withContext TranscriptionResult(
                    segments = emptyList(),
                    language = language ?: spec.languageParam.takeIf { it.isNotEmpty() },
                    durationMs = 0L
                )
            }

            // The last partial window, shorter than 512 samples, is fed as it is.
            if (leftover.isNotEmpty()) {
                audio.write(leftover)
                vad.acceptWaveform(leftover)
                recognizer = drainVad(vad, recognizer, spec, language, audio, timestamps, primaryCuts, results)
            }
            // flush closes a segment still open at the end of the audio so the drain below
            // receives it.
            vad.flush()
            recognizer = drainVad(vad, recognizer, spec, language, audio, timestamps, primaryCuts, results)

            onProgress(1f)
            // Decode secondary languages again only when no language was
            // asked for or detected.
            val tagged = primaryCuts.map { it.language to it.samples * 1000L / 16_000 }
            val dominant = LanguageDetector.dominantLanguage(tagged)
            // language is null here only when none was asked for and detection gave nothing or
            // "en".
            val offloads = if (ladder && language == null) LanguageDetector.minorLanguages(tagged) else emptySet()
            // Without secondary languages or a dominant one, the first-pass results stand.
            val segments = if (offloads.isEmpty() || dominant == null) results else recognizeSegments(
                file = file,
                spec = spec,
                sampleLimit = sampleLimit,
                dominant = dominant,
                offloads = primaryCuts.filter { it.language in offloads },
                defaults = results
            )

            TranscriptionResult(
                segments = segments,
                language = language ?: if (spec.languageParam.isEmpty()) dominant else spec.languageParam,
                durationMs = total * 1000L / 16_000
            )
        } finally {
            // recognizer stays null when no segment was ever decoded.
            vad.release()
            recognizer?.release()
        }
    }

    /**
     * Read the (capped) file again, collect the audio of [offloads], and
     * decode it once more with [dominant] as the language. A part that now
     * decodes to blank is dropped; every other part stays as in [defaults].
     */
    private suspend fun recognizeSegments(
        file: File,
        spec: AsrModelSpec,
        sampleLimit: Int?,
        dominant: String,
        offloads: List<Segment>,
        defaults: List<SegmentResult>,
    ): List<SegmentResult> {
        // Each part gets one zeroed buffer sized to its samples, filled while the file is read
        // again.
        val gapAudio = offloads.associateWith { FloatArray(it.samples) }
        var offset = 0L
        reader.readSamples(file, onProgress = {}, sampleLimit = sampleLimit) { samples ->
            for ((segment, buffer) in gapAudio) {
                // This is the overlap of the part with the chunk [offset, offset + size). Example:
                // a part at 20_000 of 8_000 samples and a chunk at 16_000 of 10_000 samples give
                // start 20_000 and end 26_000, so chunk indices 4_000..10_000 land in buffer
                // 0..6_000.
                val start = maxOf(segment.firstSample, offset)
                val end = minOf(segment.firstSample + segment.samples, offset + samples.size)
                if (start < end) {
                    samples.copyInto(
                        buffer,
                        (start - segment.firstSample).toInt(),
                        (start - offset).toInt(),
                        (end - offset).toInt()
                    )
                }
            }
            // offset is the absolute sample index where the next chunk starts.
            offset += samples.size
        }

        val recognizer = createOfflineRecognizer(spec, dominant)
        val swapped = HashMap<Int, String?>()
        try {
            for ((segment, buffer) in gapAudio) {
                val stream = recognizer.createStream()
                try {
                    stream.acceptWaveform(buffer, 16_000)
                    recognizer.decode(stream)
                    val text = ByteTextCodec.encode(recognizer.getResult(stream).text).trim()
                        .let { TextDeduper.collapseRepeatedText(it) }
                    // Null marks a part to drop.
                    swapped[segment.segmentIndex] =
                        text.takeIf { !BlankChecker.isBlank(it) }
                } finally {
                    stream.release()
                }
            }
        } finally {
            recognizer.release()
        }

        // Indexes line up with segmentIndex. A part not decoded again is kept as it was. A part
        // decoded again to blank maps to null and is dropped, so the list can shrink.
        return defaults.mapIndexedNotNull { index, default ->
            when {
                index !in swapped -> default
                else -> swapped[index]?.let { default.copy(text = it) }
            }
        }
    }

    /**
     * Identify the spoken language with the first downloaded model of the
     * catalog's pair: each of up to eight loud frames gets a verdict, and
     * [LanguageDetector.majorityLanguage] decides. Null when no model is
     * downloaded, no frame is loud enough, or anything fails.
     */
    private fun detectLanguage(file: File, sampleLimit: Int?): String? {
        // getOrNull turns any failure while loading models or reading audio into null.
        return runCatching {
            val spec = listOf(ModelCatalog.primaryModel(), ModelCatalog.secondaryModel())
                .firstOrNull(::isDownloaded)
                ?: return null
            val windows = extractSpeechFrames(file, sampleLimit)
            if (windows.isEmpty()) return@runCatching null

            val config = SpokenLanguageIdentificationConfig.Builder()
                .setWhisper(
                    SpokenLanguageIdentificationWhisperConfig.Builder()
                        .setEncoder(modelFilePath(spec, ModelFileKind.ENCODER))
                        .setDecoder(modelFilePath(spec, ModelFileKind.DECODER))
                        .build()
                )
                .setNumThreads(numThreads)
                .build()

            val identification = SpokenLanguageIdentification(config)
            try {
                val raws = windows.map { window ->
                    val stream = identification.createStream()
                    try {
                        stream.acceptWaveform(window, 16_000)
                        identification.compute(stream)
                    } finally {
                        stream.release()
                    }
                }
                // Language names are mapped to codes before the vote.
                LanguageDetector.majorityLanguage(raws.map { normalizeLanguage(it) })
            } finally {
                identification.release()
            }
        }.getOrNull()
    }

    /**
     * Cut the (capped) file into 30 s frames, keeping an evenly strided
     * subset of them; a trailing frame of at least 5 s counts too. Returns
     * up to [SPEECH_FRAME_LIMIT] of the loudest frames whose RMS reaches
     * [SPEECH_LEVEL_FLOOR_RMS].
     */
    private fun extractSpeechFrames(file: File, sampleLimit: Int?): List<FloatArray> {
        // 480_000 samples is 30 s at 16 kHz.
        val frameSize = 480_000
        val maxProbes = 16
        val kept = ArrayList<FloatArray>()
        var counter = 0
        var keepStride = 1
        var accumulator = FloatArray(frameSize)
        var accumulated = 0

        // The file length may be unknown up front, so the kept set is
        // thinned whenever it grows too large: memory stays bounded while
        // the whole file is covered at a constant stride.
        fun emitFrame(frame: FloatArray) {
            // Only frames whose running number is a multiple of keepStride are kept. Example: at
            // frame 16 the list holds frames 0..16, thins to 0, 2, ..., 16 (nine frames), and the
            // stride becomes 2. It next overflows at frame 32 and thins to 0, 4, ..., 32 with
            // stride 4.
            if (counter % keepStride == 0) kept.add(frame)
            counter++
            if (kept.size > maxProbes) {
                // Keep the even-indexed half and double the stride.
                kept.filterIndexedTo(ArrayList(maxProbes)) { index, _ -> index % 2 == 0 }
                    .also { kept.clear(); kept.addAll(it) }
                keepStride *= 2
            }
        }

        reader.readSamples(file, onProgress = {}, sampleLimit = sampleLimit) { samples ->
            var index = 0
            while (index < samples.size) {
                val take = minOf(samples.size - index, frameSize - accumulated)
                samples.copyInto(accumulator, accumulated, index, index + take)
                accumulated += take
                index += take
                if (accumulated == frameSize) {
                    emitFrame(accumulator)
                    // kept holds the emitted frame by reference, so it needs a fresh buffer rather
                    // than being overwritten.
                    accumulator = FloatArray(frameSize)
                    accumulated = 0
                }
            }
        }
        // 80_000 samples is 5 s. copyOf trims the unused tail so zeros don't dilute the RMS. This
        // frame also goes through emitFrame, so the stride can still drop it.
        if (accumulated >= 80_000) emitFrame(accumulator.copyOf(accumulated))
        // Frames below the floor are dropped before sorting, and the loudest SPEECH_FRAME_LIMIT
        // remain.
        return kept.map { it to rms(it) }
            .filter { (_, level) -> level >= SPEECH_LEVEL_FLOOR_RMS }
            .sortedByDescending { (_, level) -> level }
            .take(SPEECH_FRAME_LIMIT)
            .map { (frame, _) -> frame }
    }

    private fun rms(samples: FloatArray): Double {
        // This avoids 0 / 0 on an empty frame.
        if (samples.isEmpty()) return 0.0
        var sumSquares = 0.0
        // Squares are summed as Double to hold precision over 480_000 samples.
        for (sample in samples) sumSquares += sample.toDouble() * sample
        return sqrt(sumSquares / samples.size)
    }

    /** Standalone Silero VAD with an 8 s speech limit. */
    fun createVad(): Vad {
        return Vad(
            VadModelConfig.builder()
                .setSileroVadModelConfig(
                    SileroVadModelConfig.builder()
                        .setModel(downloader.vadFile().absolutePath)
                        .setThreshold(0.5f)
                        .setMinSilenceDuration(0.4f)
                        .setMinSpeechDuration(0.25f)
                        .setWindowSize(512)
                        .setMaxSpeechDuration(8f)
                        .build()
                )
                .setSampleRate(16_000)
                .setNumThreads(1)
                .setDebug(false)
                .build()
        )
    }

    /**
     * The streaming zipformer recognizer, with endpoint detection on:
     * a long trailing silence, a shorter one after speech, or 20 s of
     * utterance end a segment.
     */
    fun createStreamingRecognizer(spec: AsrModelSpec): OnlineRecognizer {
        // Any other family throws IllegalArgumentException.
        require(spec.family == ModelType.STREAMING_ZIPFORMER) { "${spec.id} is not a streaming model" }
        return OnlineRecognizer(
            OnlineRecognizerConfig.builder()
                .setFeatureConfig(
                    FeatureConfig.builder()
                        .setSampleRate(16_000)
                        .setFeatureDim(80)
                        .build()
                )
                .setOnlineModelConfig(
                    OnlineModelConfig.builder()
                        .setTransducer(
                            OnlineTransducerModelConfig.builder()
                                .setEncoder(streamingFilePath(spec, ModelFileKind.ENCODER))
                                .setDecoder(streamingFilePath(spec, ModelFileKind.DECODER))
                                .setJoiner(streamingFilePath(spec, ModelFileKind.JOINER))
                                .build()
                        )
                        .setTokens(streamingFilePath(spec, ModelFileKind.TOKENS))
                        .setModelType("zipformer")
                        .setNumThreads(2)
                        .setDebug(false)
                        .build()
                )
                .setEnableEndpoint(true)
                .setEndpointConfig(
                    EndpointConfig.builder()
                        .setRule1(
                            EndpointRule.builder()
                                .setMustContainNonSilence(false)
                                .setMinTrailingSilence(2.4f)
                                .setMinUtteranceLength(0.0f)
                                .build()
                        )
                        .setRule2(
                            EndpointRule.builder()
                                .setMustContainNonSilence(true)
                                .setMinTrailingSilence(0.8f)
                                .setMinUtteranceLength(0.0f)
                                .build()
                        )
                        .setRule3(
                            EndpointRule.builder()
                                .setMustContainNonSilence(false)
                                .setMinTrailingSilence(0.0f)
                                .setMinUtteranceLength(20.0f)
                                .build()
                        )
                        .build()
                )
                .setDecodingMethod("greedy_search")
                .build()
        )
    }

    fun createOfflineRecognizer(spec: AsrModelSpec, language: String?): OfflineRecognizer = OfflineRecognizer(
        OfflineRecognizerConfig.builder()
            .setOfflineModelConfig(buildOfflineModelConfig(spec, language))
            .setDecodingMethod("greedy_search")
            .build()
    )

    /**
     * Family → offline config. Streaming and speaker models have no offline
     * transcription config.
     */
    private fun buildOfflineModelConfig(spec: AsrModelSpec, language: String?): OfflineModelConfig = when (spec.family) {
        ModelType.WHISPER -> OfflineModelConfig.builder()
            .setWhisper(
                OfflineWhisperModelConfig.builder()
                    .setEncoder(offlineFilePath(spec, ModelFileKind.ENCODER))
                    .setDecoder(offlineFilePath(spec, ModelFileKind.DECODER))
                    .setLanguage(language ?: spec.languageParam)
                    .setTask("transcribe")
                    .build()
            )
            // The tokens file goes through ByteTextCodec's cached copy.
            .setTokens(ByteTextCodec.cachedBytesFile(File(offlineFilePath(spec, ModelFileKind.TOKENS))).absolutePath)
            .setModelType("whisper")
            .setNumThreads(numThreads)
            .setDebug(false)
            .build()

        ModelType.MOONSHINE -> OfflineModelConfig.builder()
            .setMoonshine(
                OfflineMoonshineModelConfig.builder()
                    .setPreprocessor(offlineFilePath(spec, ModelFileKind.PREPROCESSOR))
                    .setEncoder(offlineFilePath(spec, ModelFileKind.ENCODER))
                    .setUncachedDecoder(offlineFilePath(spec, ModelFileKind.UNCACHED_DECODER))
                    .setCachedDecoder(offlineFilePath(spec, ModelFileKind.CACHED_DECODER))
                    .build()
            )
            .setTokens(offlineFilePath(spec, ModelFileKind.TOKENS))
            .setModelType("moonshine")
            .setNumThreads(numThreads)
            .setDebug(false)
            .build()

        // Both branches throw IllegalStateException, so createOfflineRecognizer needs a Whisper or
        // Moonshine spec.
        ModelType.STREAMING_ZIPFORMER -> error("streaming model ${spec.id} is live-preview only, not for the offline pass")
        ModelType.SPEAKERS -> error("${spec.id} tells voices apart; it does not transcribe (SpeakerDiarizer)")
    }

    private fun modelFilePath(spec: AsrModelSpec, kind: ModelFileKind): String {
        return downloader.fileFor(spec, spec.fileFor(kind)).absolutePath
    }

    private fun streamingFilePath(spec: AsrModelSpec, kind: ModelFileKind): String {
        return downloader.fileFor(spec, spec.fileFor(kind)).absolutePath
    }

    private fun offlineFilePath(spec: AsrModelSpec, kind: ModelFileKind): String {
        return downloader.fileFor(spec, spec.fileFor(kind)).absolutePath
    }

    /**
     * Decode every segment the VAD has ready. Returns the (possibly newly
     * created) recognizer so one native instance serves the whole pass.
     */
    private fun drainVad(
        vad: Vad,
        recognizer: OfflineRecognizer?,
        spec: AsrModelSpec,
        language: String?,
        audio: RingBuffer,
        timestamps: List<Long>,
        primaryCuts: MutableList<Segment>,
        results: MutableList<SegmentResult>,
    ): OfflineRecognizer? {
        var current = recognizer
        while (!vad.empty()) {
        val segment = vad.front()
        vad.pop()
        // The recognizer is created only when the first segment arrives, so audio without speech
        // never loads the model.
        val active = current ?: createOfflineRecognizer(spec, language).also { current = it }
        // Up to 0.3 s of audio before the segment start, taken from the ring.
        val padding = audio.read(segment.start.toLong() - 4800, segment.start.toLong())
        val padded = padding + segment.samples
        // base is the absolute sample of padded[0]. It uses padding.size because the ring can
        // return fewer than 4_800 samples, for example when the segment starts within the first
        // 0.3 s.
        val base = segment.start.toLong() - padding.size
        for ((chunkStart, chunkEnd) in computeChunkBoundaries(padded.size, base, timestamps).zipWithNext()) {
            // The split indices are relative to the chunk, hence the chunkStart offset.
            // Consecutive cuts then form the decoded parts.
            val cuts = listOf(chunkStart) +
                SilenceSplitter.splitIndices(
                    padded.copyOfRange(chunkStart, chunkEnd),
                    400_000,
                    240_000,
                ).map { chunkStart + it }
            for ((start, end) in cuts.zipWithNext()) {
            val samples = padded.copyOfRange(start, end)
            val stream = active.createStream()
            try {
                stream.acceptWaveform(samples, 16_000)
                active.decode(stream)
                val result = active.getResult(stream)
                val text = ByteTextCodec.encode(result.text).trim()
                val cleaned = TextDeduper.collapseRepeatedText(text)
                // continue still runs the finally below, so the stream is released.
                if (BlankChecker.isBlank(cleaned)) continue
                // Absolute sample to ms at 16 kHz: sample 24_000 is 1_500 ms, and an 8_000-sample
                // part adds 500 ms.
                val startMs = (base + start) * 1000L / 16_000
                val endMs = startMs + samples.size * 1000L / 16_000
                // segmentIndex is results.size before the add below, which is this part's index in
                // results. recognizeSegments uses it to swap texts. A blank part enters neither
                // list, so the two stay aligned.
                primaryCuts.add(
                    Segment(
                        firstSample = base + start,
                        samples = samples.size,
                        language = LanguageDetector.normalizeCode(result.lang),
                        segmentIndex = results.size,
                    )
                )
                results.add(
                    SegmentResult(
                        startMs = startMs,
                        endMs = endMs,
                        text = cleaned,
                    )
                )
            } finally {
                stream.release()
            }
            }
        }
        }
        return current
    }

    companion object {
        private val languageNames = lazy(::buildLanguageNameMap)

        /** Display name (default locale) → ISO language code. */
        private fun buildLanguageNameMap(): Map<String, String> {
            // associateBy keeps the last code when two codes share a display name. Names come from
            // the default locale, so a lookup matches only a name written the way that locale
            // shows it.
            return Locale.getISOLanguages().associateBy {
                Locale.forLanguageTag(it).getDisplayName()
            }
        }

        /**
         * A language name is mapped to its code first; anything else passes
         * through to [LanguageDetector.normalizeCode].
         */
        fun normalizeLanguage(spoken: String?): String? = LanguageDetector.normalizeCode(languageNames.value[spoken] ?: spoken)

        /**
         * Cut offsets inside a padded VAD segment of [paddedSamples] samples
         * starting at absolute sample [padBase]: 0, every pin of
         * [pinnedMs] that lands more than 0.6 s after the previous
         * cut and more than 0.6 s before the end, and the segment length.
         */
        fun computeChunkBoundaries(paddedSamples: Int, padBase: Long, pinnedMs: List<Long>): List<Int> {
            val offsets = arrayListOf(0)
            for (pin in pinnedMs) {
                // This converts ms to samples relative to the padded segment. Example: pin 2_000
                // ms is sample 32_000, and with padBase 20_000 the offset is 12_000. 9_600 samples
                // is 0.6 s. Pins before the segment come out negative and fail the first test.
                val offset = pin * 16_000 / 1000 - padBase
                if (offset > offsets.last() + 9_600 &&
                    offset < paddedSamples - 9_600
                ) offsets += offset.toInt()
            }
            offsets += paddedSamples
            return offsets
        }

        /** Minimum frame RMS for a language-ID frame. */
        private const val SPEECH_LEVEL_FLOOR_RMS = 0.002

        /** Frames handed to language identification at most. */
        private const val SPEECH_FRAME_LIMIT = 8
    }
}
