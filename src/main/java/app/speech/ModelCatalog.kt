/*
 * Lists the fixed model specs the library can fetch. Whisper tiny and base share one builder that
 * names their encoder, decoder and tokens files by prefix, while the diarization spec and the VAD
 * are spelled out file by file. Every file carries an exact byte size and a SHA-256 digest, and a
 * download whose size or digest differs is rejected, so a change to a served file needs both
 * values updated together. The spec functions build a new AsrModelSpec on each call; only vadModel
 * is one stored value.
 */
package app.speech

/** The public sherpa-onnx models that the library downloads, with their exact sizes and digests. */
object ModelCatalog {
    /**
     * Prefix for the Whisper files and the segmentation model; each spec appends a repository path
     * to form its baseUrl, and ModelFile.url() then appends the file name.
     */
    private const val HF = "https://huggingface.co/csukuangfj"
    /**
     * Prefix for release downloads, used by the VAD and the speaker embedding file; a release tag
     * follows it, so the VAD's address is this prefix, then asr-models, then silero_vad.onnx.
     */
    private const val GH = "https://github.com/k2-fsa/sherpa-onnx/releases/download"

    /** The Silero VAD, shared by every model and stored under `vad/`. */
    val vadModel = ModelFile(
        ModelFileKind.VAD,
        "silero_vad.onnx",
        643_854,
        "9e2449e1087496d8d4caba907f23e0bd3f78d91fa552479bb9c23ac09cbb1fd6",
        "$GH/asr-models",
    )

    /** Whisper tiny, multilingual. */
    fun primaryModel() = whisper(
        prefix = "tiny",
        base = "$HF/sherpa-onnx-whisper-tiny/resolve/65176e2deb88badc814a94058666cadccc29b61c",
        encoder = 12_937_772L to "d24fb083ae3b1041fc24e97971d60e280c9342201fbb67b0ab428a8b4a51a434",
        decoder = 89_855_401L to "d2fece8dd42771f1df975c6c0445770d0c292bf7547c2cae04a6c0cc57540925",
    )

    /** Whisper base, multilingual. */
    fun secondaryModel() = whisper(
        prefix = "base",
        base = "$HF/sherpa-onnx-whisper-base/resolve/bb53ee204431c90d314c1cc08d28d23e5b7927cc",
        encoder = 29_120_534L to "0b8fb1304b6109976038efff5ace81720e00386f3ff6b54ee8c75291ca0a1e11",
        decoder = 130_672_026L to "9759d217388a01b3a4c7c15533201067b48ae819c4daafc8624e64b9409dc02d",
    )

    /** Pyannote segmentation and a 3D-Speaker embedding model, for [SpeakerDiarizer]. */
    fun speakerDiarizationModel() = AsrModelSpec(
        id = "speaker-diarization",
        displayName = "Speaker diarization",
        languages = emptyList(),
        languageParam = "",
        files = listOf(
            ModelFile(
                ModelFileKind.SEGMENTATION,
                "model.onnx",
                5_992_913,
                "220ad67ca923bef2fa91f2390c786097bf305bceb5e261d4af67b38e938e1079",
                "$HF/sherpa-onnx-pyannote-segmentation-3-0/resolve/9403a6902bb58e3d5ae8c7e77c3422de279db2e0",
            ),
            ModelFile(
                ModelFileKind.EMBEDDING,
                "3dspeaker_speech_eres2net_base_sv_zh-cn_3dspeaker_16k.onnx",
                39_593_761,
                "1a331345f04805badbb495c775a6ddffcdd1a732567d5ec8b3d5749e3c7a5e4b",
                // The release tag is spelled this way.
                "$GH/speaker-recongition-models",
            ),
        ),
        isPro = false,
        family = ModelType.SPEAKERS,
        detectsLanguage = false,
    )

    /**
     * A multilingual Whisper spec with no language of its own: `<prefix>-encoder.int8.onnx`,
     * `<prefix>-decoder.int8.onnx` (size to digest) and the tokens file that both sizes share.
     */
    private fun whisper(
        prefix: String,
        base: String,
        encoder: Pair<Long, String>,
        decoder: Pair<Long, String>,
    ) = AsrModelSpec(
        id = "whisper-$prefix",
        displayName = "Whisper $prefix",
        languages = emptyList(),
        languageParam = "",
        files = listOf(
            ModelFile(ModelFileKind.ENCODER, "$prefix-encoder.int8.onnx", encoder.first, encoder.second, base),
            ModelFile(ModelFileKind.DECODER, "$prefix-decoder.int8.onnx", decoder.first, decoder.second, base),
            ModelFile(
                ModelFileKind.TOKENS,
                "$prefix-tokens.txt",
                816_730,
                "b34b360dbb493e781e479794586d661700670d65564001f23024971d1f2fa126",
                base,
            ),
        ),
        isPro = false,
        family = ModelType.WHISPER,
        detectsLanguage = true,
    )
}
