/*
 * Splits a recording into speaker turns with sherpa-onnx offline diarization, then computes one
 * voice embedding per speaker and folds small fragment speakers into similar large ones. The audio
 * is treated as 16 kHz mono throughout. diarize drives the pipeline: decodeAudio gathers the
 * samples, a native diarizer clusters them, extractTurnEmbedding builds each speaker's embedding,
 * and relabelSpeakers merges and renumbers the speakers. Native objects are created per call and
 * released in finally blocks, so calls share only the constructor settings. Progress climbs to 0.9
 * during clustering and reaches 1 only after relabeling.
 */
package app.speech

import com.k2fsa.sherpa.onnx.FastClusteringConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarization
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarizationConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationModelConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationPyannoteModelConfig
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig
import java.io.File
import kotlin.math.sqrt

/**
 * threshold feeds the fast-clustering step, and numThreads is applied to both the segmentation and
 * the embedding models.
 */
class SpeakerDiarizer(
    private val models: ModelDownloader,
    private val decoder: AudioSampleReader = AudioSampleReader(),
    private val threshold: Float = 0.9f,
    private val numThreads: Int = 4,
) {
    val modelSpec: AsrModelSpec
        get() = ModelCatalog.speakerDiarizationModel()

    data class Turn(val startMs: Long, val endMs: Long, val speaker: Int)

    class DiarizationResult(val turns: List<Turn>, val embeddings: Map<Int, FloatArray>)

    fun areModelsInstalled(): Boolean = models.isComplete(modelSpec)

    fun diarize(
        file: File,
        durationHintMs: Int?,
        onProgress: (Float) -> Unit,
    ): DiarizationResult {
        // Throws IllegalStateException before any decoding when model files are missing.
        check(areModelsInstalled()) { "speaker models are not installed" }
        val samples = decodeAudio(file, durationHintMs)
        // Under one second of audio (16 000 samples) returns an empty result without loading any
        // model.
        if (samples.size < 16_000) return DiarizationResult(emptyList(), emptyMap())
        val diarizationResource = OfflineSpeakerDiarization(buildDiarizationConfig())
        val diarization =
            try {
                diarizationResource.processWithCallback(samples) { processedChunks, totalChunks, _ ->
                    onProgress(0.9f * processedChunks / totalChunks.coerceAtLeast(1))
                    0
                }
            } finally {
                diarizationResource.release()
            }

        // Converts seconds to milliseconds by truncation, so 1.2345 s becomes 1234 ms.
        val turns = diarization.map { Turn((it.start * 1_000).toLong(), (it.end * 1_000).toLong(), it.speaker) }

        // One embedding per speaker, computed from up to thirty seconds of
        // their longest turns.
        val extractor = SpeakerEmbeddingExtractor(buildEmbeddingConfig())
        try {
            val embeddings =
                turns
                    .groupBy { it.speaker }
                    .mapNotNull { (speaker, speakerTurns) ->
                        extractTurnEmbedding(extractor, samples, speakerTurns)?.let { speaker to it }
                    }.toMap()

            val result = relabelSpeakers(turns, embeddings)
            onProgress(1f)
            return result
        } finally {
            extractor.release()
        }
    }

    /**
     * Feeds a speaker's longest turns first into one stream, within a 30 s budget. With turns of
     * 20 s and 15 s, the first is taken whole and only the first 10 s of the second is used.
     * Returns null when no samples were gathered or the extractor is not ready.
     */
    fun extractTurnEmbedding(
        extractor: SpeakerEmbeddingExtractor,
        samples: FloatArray,
        speakerTurns: List<Turn>,
    ): FloatArray? {
        var remainingMs = 30_000L
        val chunks = mutableListOf<FloatArray>()
        for (turn in speakerTurns.sortedByDescending { it.endMs - it.startMs }) {
            if (remainingMs <= 0) break
            // Converts milliseconds to a sample index at 16 kHz and clamps it, so a turn past the
            // end of the audio yields an empty range.
            val fromSample = (turn.startMs * 16_000 / 1_000).toInt().coerceIn(0, samples.size)
            val toMs = minOf(turn.endMs, turn.startMs + remainingMs)
            val toSample = (toMs * 16_000 / 1_000).toInt().coerceIn(fromSample, samples.size)
            if (toSample > fromSample) chunks += samples.copyOfRange(fromSample, toSample)
            // Charges the budget by the samples actually copied, so a turn clipped at the audio
            // end does not use up its full length.
            remainingMs -= (toSample - fromSample) * 1_000L / 16_000
        }
        if (chunks.isEmpty()) return null
        val stream = extractor.createStream()
        try {
            for (chunk in chunks) stream.acceptWaveform(chunk, 16_000)
            stream.inputFinished()
            return if (extractor.isReady(stream)) extractor.compute(stream) else null
        } finally {
            stream.release()
        }
    }

    // Collects the decoder's chunks into one contiguous float buffer.
    fun decodeAudio(
        file: File,
        durationHintMs: Int?,
    ): FloatArray {
        val chunks = ArrayList<FloatArray>()
        var total = 0
        decoder.readSamples(file, durationHintMs = durationHintMs) { samples ->
            chunks += samples.copyOf()
            total += samples.size
        }
        // The total is known once decoding ends, so the output is allocated once and filled in
        // chunk order.
        val output = FloatArray(total)
        var offset = 0
        for (chunk in chunks) {
            chunk.copyInto(output, offset)
            offset += chunk.size
        }
        return output
    }

    /**
     * Shared by the diarizer and the per-speaker extractor, so both embed with the same model
     * file.
     */
    fun buildEmbeddingConfig(): SpeakerEmbeddingExtractorConfig =
        SpeakerEmbeddingExtractorConfig.builder()
            .setModel(models.fileFor(modelSpec, modelSpec.fileFor(ModelFileKind.EMBEDDING)).absolutePath)
            .setNumThreads(numThreads)
            .setDebug(false)
            .build()

    private fun buildDiarizationConfig(): OfflineSpeakerDiarizationConfig =
        OfflineSpeakerDiarizationConfig.builder()
            .setSegmentation(
                OfflineSpeakerSegmentationModelConfig.builder()
                    .setPyannote(
                        OfflineSpeakerSegmentationPyannoteModelConfig.builder()
                            .setModel(models.fileFor(modelSpec, modelSpec.fileFor(ModelFileKind.SEGMENTATION)).absolutePath)
                            .build(),
                    )
                    .setNumThreads(numThreads)
                    .setDebug(false)
                    .build(),
            )
            .setEmbedding(buildEmbeddingConfig())
            // Speaker count is unknown; the threshold decides the clusters
            .setClustering(
                FastClusteringConfig.builder()
                    .setNumClusters(-1)
                    .setThreshold(threshold)
                    .build(),
            )
            .setMinDurationOn(0.3f)
            .setMinDurationOff(0.5f)
            .build()

    companion object {
        /**
         * Fragment-merge rule: a speaker whose total talk time stays under
         * max(4 s, 2.5 % of the total) is folded into its most similar
         * substantial speaker when the embeddings agree (similarity >= 0.35),
         * when the similarity is unknown, or when its talk time is under 2 s.
         * Speakers are then renumbered in order of first appearance and their
         * embeddings are carried over under the new numbers.
         */
        fun relabelSpeakers(
            turns: List<Turn>,
            embeddings: Map<Int, FloatArray>,
        ): DiarizationResult {
            // With no turns the inputs are returned unchanged.
            if (turns.isEmpty()) return DiarizationResult(turns, embeddings)

            val totalMsBySpeaker = turns.groupBy { it.speaker }.mapValues { (_, speakerTurns) -> speakerTurns.sumOf { it.endMs - it.startMs } }
            // The limit is the larger of 4 s and 2.5 % of all talk time: 100 s in total gives 2.5
            // s, so 4 s applies; 400 s gives 10 s.
            val minTalkMs = maxOf(4_000L, (totalMsBySpeaker.values.sum() * 0.025).toLong())
            val substantial = totalMsBySpeaker.filterValues { it >= minTalkMs }.keys
            val remap = HashMap<Int, Int>()
            // When no speaker reaches the limit, nobody is merged and only renumbering happens.
            if (substantial.isNotEmpty()) {
                for (speaker in totalMsBySpeaker.keys) {
                    if (speaker in substantial) continue
                    val embedded = embeddings[speaker]
                    fun similarityTo(candidate: Int): Float? =
                        if (embedded != null) embeddings[candidate]?.let { cosineSimilarity(embedded, it) } else null
                    // An unknown similarity ranks as -1, so if none is known the first substantial
                    // speaker in grouping order becomes the target.
                    val target = substantial.maxByOrNull { similarityTo(it) ?: -1f } ?: continue
                    val similarity = similarityTo(target)
                    val isShortFragment = (totalMsBySpeaker[speaker] ?: 0L) < 2_000L
                    // A 3 s speaker with similarity 0.2 stays separate, while a 1.5 s speaker is
                    // merged whatever its similarity.
                    if (isShortFragment || similarity == null || similarity >= 0.35f) {
                        remap[speaker] = target
                    }
                }
            }

            val merged = turns.map { it.copy(speaker = remap[it.speaker] ?: it.speaker) }
            // Gives 0, 1, 2… by earliest start; the sort is stable, so turns that start together
            // keep their list order.
            val firstAppearanceOrder =
                merged
                    .sortedWith(compareBy(Turn::startMs))
                    .fold(LinkedHashMap<Int, Int>()) { order, turn -> order.apply { putIfAbsent(turn.speaker, size) } }
            val numbered = merged.map { it.copy(speaker = firstAppearanceOrder.getValue(it.speaker)) }
            return DiarizationResult(
                turns = numbered,
                embeddings =
                    firstAppearanceOrder.mapNotNull { (oldIndex, newIndex) ->
                        embeddings[oldIndex]?.let { newIndex to it }
                    }.toMap(),
            )
        }

        // Returns 0 for arrays of different lengths, empty arrays, or a zero vector. Otherwise the
        // result lies between -1 and 1, and the sums are kept in Double.
        fun cosineSimilarity(
            first: FloatArray,
            second: FloatArray,
        ): Float {
            if (first.size != second.size || first.isEmpty()) return 0f
            var dot = 0.0
            var firstNorm = 0.0
            var secondNorm = 0.0
            for (index in first.indices) {
                dot += first[index] * second[index]
                firstNorm += first[index] * first[index]
                secondNorm += second[index] * second[index]
            }
            if (firstNorm == 0.0 || secondNorm == 0.0) return 0f
            return (dot / (sqrt(firstNorm) * sqrt(secondNorm))).toFloat()
        }
    }
}
