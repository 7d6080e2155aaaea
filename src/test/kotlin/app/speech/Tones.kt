/*
 * Builds test audio and model folders: speech strings tones into one array, writeWav stores
 * channels as 16-bit PCM, and install writes small text files under the models folder, with a spec
 * whose sizes match them, adding the VAD file each time.
 */
package app.speech

import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.Base64
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin

/** Tone speech for the sherpa-onnx stand-in, and model folders for it: a sine at 200 + 100 k Hz says token k. */
object Tones {
    /** Parts of (token, or null for silence, seconds) at [rate] Hz. */
    fun speech(vararg parts: Pair<Int?, Double>, rate: Int = 16_000): FloatArray = parts.flatMap { (token, seconds) ->
        List((seconds * rate).toInt()) { i -> if (token == null) 0f else 0.5f * sin(2 * PI * (200 + 100 * token) * i / rate).toFloat() }
    }.toFloatArray()

    /** Writes 16-bit PCM, one array per channel. */
    fun writeWav(file: File, vararg channels: FloatArray, rate: Int = 16_000): File {
        // The frame count comes from the first channel, so every other channel must be at least
        // that long.
        val frames = channels[0].size
        val bytes = ByteArray(frames * channels.size * 2)
        for (i in 0 until frames) for ((c, channel) in channels.withIndex()) {
            // Scales to signed 16 bits and writes little-endian, low byte first, with frames
            // interleaved: frame i of channel c starts at byte (i × channels + c) × 2.
            val value = (channel[i] * 32767).toInt()
            bytes[(i * channels.size + c) * 2] = value.toByte()
            bytes[(i * channels.size + c) * 2 + 1] = (value shr 8).toByte()
        }
        // Signed and not big-endian, matching the byte order above.
        val format = AudioFormat(rate.toFloat(), 16, channels.size, true, false)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(bytes), format, frames.toLong()), AudioFileFormat.Type.WAVE, file)
        return file
    }

    /** Whisper tokens file lines: the Base64 of each token's bytes, then its id. */
    fun whisperTokens(vararg tokens: ByteArray): String =
        tokens.withIndex().joinToString("\n", postfix = "\n") { (id, bytes) -> "${Base64.getEncoder().encodeToString(bytes)} $id" }

    /** A file of [size] bytes, sparse where the file system allows. */
    fun placeholder(file: File, size: Long): File {
        file.parentFile.mkdirs()
        // setLength alone gives the file its size without writing the bytes.
        RandomAccessFile(file, "rw").use { it.setLength(size) }
        return file
    }

    /** The shared VAD file, complete by size. */
    fun installVad(models: File) = placeholder(File(models, "vad/${ModelCatalog.vadModel.fileName}"), ModelCatalog.vadModel.size)

    /** Writes each file of a spec under `<models>/<id>/` and returns the spec, complete by size. */
    fun install(
        models: File,
        id: String,
        family: ModelType,
        languageParam: String,
        files: Map<ModelFileKind, String>,
        detectsLanguage: Boolean = false,
    ): AsrModelSpec {
        installVad(models)
        // Files are named after their kind, as encoder.txt, which tests rely on when they alter
        // one.
        val modelFiles = files.map { (kind, content) ->
            val file = File(models, "$id/${kind.name.lowercase()}.txt").apply { parentFile.mkdirs(); writeText(content) }
            // The size is taken from what was just written and the digest is left null.
            ModelFile(kind, file.name, file.length(), null, "http://127.0.0.1")
        }
        // Every spec claims English and is not pro; detectsLanguage is off unless asked for.
        return AsrModelSpec(id, id, listOf("en"), languageParam, modelFiles, false, family, detectsLanguage)
    }

    /** A Whisper spec whose tokens file holds [tokens]. */
    fun installWhisper(models: File, languageParam: String, vararg tokens: ByteArray, detectsLanguage: Boolean = false) =
        install(
            models,
            "tones",
            ModelType.WHISPER,
            languageParam,
            mapOf(
                ModelFileKind.ENCODER to "encoder",
                ModelFileKind.DECODER to "decoder",
                ModelFileKind.TOKENS to whisperTokens(*tokens),
            ),
            detectsLanguage,
        )
}
