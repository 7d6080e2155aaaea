// Stand-in for the sherpa-onnx Java API, which no registry here serves (see README): with no
// acoustic model to be had, every class of this folder hears the tone code below in place of speech.
package com.k2fsa.sherpa.onnx

import java.io.File
import java.util.Base64
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal object ToneCode {
    /** 1,600 samples, 0.1 s at 16 kHz. */
    const val FRAME = 1600

    private val languageToken = Regex("""<\|[a-z]{2,3}\|>""")

    /** A model file must exist, as the real library fails to load a missing one. */
    fun requireFile(path: String) = require(File(path).isFile) { "model file not found: $path" }

    /** `<|xx|>` tokens are language tokens. */
    fun isLanguage(token: String) = languageToken.matches(token)

    /** The pitch of [size] samples at [from] from their zero crossings; null when unvoiced (RMS < 0.01). */
    fun pitch(samples: FloatArray, from: Int, size: Int = FRAME): Double? {
        var sumSquares = 0.0
        var crossings = 0
        for (i in from until from + size) {
            sumSquares += samples[i].toDouble() * samples[i]
            if (i > from && (samples[i] >= 0f) != (samples[i - 1] >= 0f)) crossings++
        }
        if (sqrt(sumSquares / size) < 0.01) return null
        return crossings * 16_000.0 / (2 * size)
    }

    /** A sine at 200 + 100 k Hz says token k. */
    fun frameId(samples: FloatArray, from: Int, size: Int = FRAME): Int? =
        pitch(samples, from, size)?.let { (it / 100).roundToInt() - 2 }

    /** The ids of the whole frames of [samples], null for unvoiced ones. */
    fun frames(samples: FloatArray): List<Int?> = List(samples.size / FRAME) { frameId(samples, it * FRAME) }

    class Token(val id: Int, val frame: Int)

    /** Each run of two or more voiced frames with one id is a token; shorter runs are dropped. */
    fun tokens(ids: List<Int?>): List<Token> {
        val tokens = ArrayList<Token>()
        var start = 0
        for (i in 1..ids.size) {
            if (i < ids.size && ids[i] == ids[start]) continue
            val id = ids[start]
            if (id != null && i - start >= 2) tokens += Token(id, start)
            start = i
        }
        return tokens
    }

    /** Voiced frames counted per 500 Hz pitch band, scaled to length 1; null when none is voiced. */
    fun embedding(samples: FloatArray, from: Int = 0, to: Int = samples.size): FloatArray? {
        val bands = FloatArray(16)
        for (frame in from until to - FRAME + 1 step FRAME) {
            pitch(samples, frame)?.let { bands[(it / 500).toInt().coerceAtMost(15)] += 1f }
        }
        val norm = sqrt(bands.sumOf { it.toDouble() * it }).toFloat()
        return if (norm == 0f) null else FloatArray(16) { bands[it] / norm }
    }

    /** Lines `<field> <id>`; a [base64] field holds the token's UTF-8 bytes. Other lines are skipped. */
    fun readTokens(path: String, base64: Boolean): Map<Int, String> = File(path).readLines().mapNotNull { line ->
        val space = line.lastIndexOf(' ')
        val id = line.substring(space + 1).toIntOrNull()
        if (space <= 0 || id == null) return@mapNotNull null
        val field = line.substring(0, space)
        if (!base64) return@mapNotNull id to field
        runCatching { id to String(Base64.getDecoder().decode(field), Charsets.UTF_8) }.getOrNull()
    }.toMap()
}
