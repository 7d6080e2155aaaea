// Stand-in for the sherpa-onnx Java API (see README): runs of voiced tone frames are speech, and a
// voice is told by the pitch bands of its frames.
package com.k2fsa.sherpa.onnx

class OfflineSpeakerDiarizationSegment(val start: Float, val end: Float, val speaker: Int)

class OfflineSpeakerDiarization(private val config: OfflineSpeakerDiarizationConfig) {
    init {
        ToneCode.requireFile(config.segmentation.pyannote.model)
        ToneCode.requireFile(config.embedding.model)
    }

    /**
     * numClusters is ignored in this stub. Each segment joins the first speaker whose first
     * embedding is similar enough under threshold, or else starts a new speaker, whereas the
     * library fixes the number of speakers when numClusters is positive.
     */
    fun processWithCallback(
        samples: FloatArray,
        callback: (processed: Int, total: Int, arg: Long) -> Int,
    ): Array<OfflineSpeakerDiarizationSegment> {
        // Runs of voiced frames as [first, end) frame pairs; shorter gaps are joined, shorter runs dropped.
        val runs = ArrayList<IntArray>()
        ToneCode.frames(samples).forEachIndexed { frame, id ->
            if (id == null) return@forEachIndexed
            val last = runs.lastOrNull()
            if (last != null && (frame - last[1]) / 10f < config.minDurationOff) last[1] = frame + 1
            else runs += intArrayOf(frame, frame + 1)
        }
        val speech = runs.filter { (it[1] - it[0]) / 10f >= config.minDurationOn }
        val clusters = ArrayList<FloatArray>()
        return Array(speech.size) { index ->
            val (first, end) = speech[index]
            val embedding = ToneCode.embedding(samples, first * ToneCode.FRAME, end * ToneCode.FRAME) ?: FloatArray(16)
            // Embeddings have length 1, so their dot product is the cosine similarity.
            var speaker = clusters.indexOfFirst { cluster ->
                cluster.indices.sumOf { cluster[it].toDouble() * embedding[it] } >= 1 - config.clustering.threshold
            }
            if (speaker < 0) {
                speaker = clusters.size
                clusters += embedding
            }
            callback(index + 1, speech.size, 0)
            OfflineSpeakerDiarizationSegment(first / 10f, end / 10f, speaker)
        }
    }

    /**
     * Does nothing here, whereas the library's release frees its native object.
     */
    fun release() {}
}

class SpeakerEmbeddingExtractor(config: SpeakerEmbeddingExtractorConfig) {
    init {
        ToneCode.requireFile(config.model)
    }

    fun createStream() = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean = stream.finished && ToneCode.embedding(stream.pending) != null

    /**
     * Embeddings from this stub have 16 entries rather than the model's own size, and an unvoiced
     * stream gives all zeros.
     */
    fun compute(stream: OnlineStream): FloatArray = ToneCode.embedding(stream.pending) ?: FloatArray(16)

    fun release() {}
}

class SpeakerEmbeddingExtractorConfig(var model: String = "", var numThreads: Int = 1, var debug: Boolean = false) {
    class Builder(private val config: SpeakerEmbeddingExtractorConfig = SpeakerEmbeddingExtractorConfig()) {
        fun setModel(value: String) = apply { config.model = value }
        fun setNumThreads(value: Int) = apply { config.numThreads = value }
        fun setDebug(value: Boolean) = apply { config.debug = value }
        fun build() = config
    }

    companion object {
        fun builder() = Builder()
    }
}

class OfflineSpeakerDiarizationConfig(
    var segmentation: OfflineSpeakerSegmentationModelConfig = OfflineSpeakerSegmentationModelConfig(),
    var embedding: SpeakerEmbeddingExtractorConfig = SpeakerEmbeddingExtractorConfig(),
    var clustering: FastClusteringConfig = FastClusteringConfig(),
    var minDurationOn: Float = 0.3f,
    var minDurationOff: Float = 0.5f,
) {
    class Builder(private val config: OfflineSpeakerDiarizationConfig = OfflineSpeakerDiarizationConfig()) {
        fun setSegmentation(value: OfflineSpeakerSegmentationModelConfig) = apply { config.segmentation = value }
        fun setEmbedding(value: SpeakerEmbeddingExtractorConfig) = apply { config.embedding = value }
        fun setClustering(value: FastClusteringConfig) = apply { config.clustering = value }
        fun setMinDurationOn(value: Float) = apply { config.minDurationOn = value }
        fun setMinDurationOff(value: Float) = apply { config.minDurationOff = value }
        fun build() = config
    }

    companion object {
        fun builder() = Builder()
    }
}

class OfflineSpeakerSegmentationModelConfig(
    var pyannote: OfflineSpeakerSegmentationPyannoteModelConfig = OfflineSpeakerSegmentationPyannoteModelConfig(),
    var numThreads: Int = 1,
    var debug: Boolean = false,
) {
    class Builder(private val config: OfflineSpeakerSegmentationModelConfig = OfflineSpeakerSegmentationModelConfig()) {
        fun setPyannote(value: OfflineSpeakerSegmentationPyannoteModelConfig) = apply { config.pyannote = value }
        fun setNumThreads(value: Int) = apply { config.numThreads = value }
        fun setDebug(value: Boolean) = apply { config.debug = value }
        fun build() = config
    }

    companion object {
        fun builder() = Builder()
    }
}

class OfflineSpeakerSegmentationPyannoteModelConfig(var model: String = "") {
    class Builder(private val config: OfflineSpeakerSegmentationPyannoteModelConfig = OfflineSpeakerSegmentationPyannoteModelConfig()) {
        fun setModel(value: String) = apply { config.model = value }
        fun build() = config
    }

    companion object {
        fun builder() = Builder()
    }
}

class FastClusteringConfig(var numClusters: Int = -1, var threshold: Float = 0.5f) {
    class Builder(private val config: FastClusteringConfig = FastClusteringConfig()) {
        fun setNumClusters(value: Int) = apply { config.numClusters = value }
        fun setThreshold(value: Float) = apply { config.threshold = value }
        fun build() = config
    }

    companion object {
        fun builder() = Builder()
    }
}
