package app.speech

import java.io.File
import java.io.IOException
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.UnsupportedAudioFileException

/**
 * Reads an audio file's samples as 16 kHz mono floats, streaming: [callbackfn] fires with each converted chunk, so
 * callers never need the whole file in memory.
 *
 * WAV and AIFF go through `javax.sound.sampled`; anything else is routed through the injected [AudioConverter]
 * (`null` where no converter is available, in which case the file is rejected).
 */
class AudioSampleReader(
    private val converter: AudioConverter? = AudioConverter.create(),
) {
    fun readSamples(
        audioFile: File,
        onProgress: (state: Float) -> Unit = {},
        audioChannel: Int? = null,
        sampleLimit: Int? = null,
        durationHintMs: Int? = null,
        callbackfn: (FloatArray) -> Unit
    ): Long {
        // The lambda throws, so a missing path surfaces as DecodeFailure rather than
        // IllegalArgumentException.
        require(audioFile.isFile) { throw AudioDecodeException.DecodeFailure("no file at ${audioFile.absolutePath}") }

        // javax.sound is tried first, and the converter only handles files it cannot open.
        openAudioStream(audioFile)?.let { source ->
            return source.use {
                streamSamples(it, audioChannel, sampleLimit, durationHintMs, onProgress, callbackfn)
            }
        }

        val converter = converter ?: throw AudioDecodeException.DecodeFailure(
            "${audioFile.name} is not WAV or AIFF, and no converter is available on this platform",
        )

        // Convert to a temporary 16 kHz WAV, downmixed to mono unless a single channel was requested.
        val tempWav = File.createTempFile("voicekit-", ".wav")
        try {
            try {
                // When a channel is requested, every channel is kept, so the index still checks
                // against the converted file's channel count.
                converter.convert(audioFile, tempWav, 16_000, mono = audioChannel == null)
            } catch (e: IOException) {
                throw AudioDecodeException.DecodeFailure(e.message ?: "${audioFile.name} could not be decoded")
            }
            val source = openAudioStream(tempWav)
                ?: throw AudioDecodeException.DecodeFailure("${audioFile.name} converted to an unreadable WAV")
            return source.use {
                streamSamples(it, audioChannel, sampleLimit, durationHintMs, onProgress, callbackfn)
            }
        } finally {
            // Runs on success, on conversion failure and on callback exceptions alike.
            tempWav.delete()
        }
    }

    /**
     * Opens [audioFile] as a PCM_SIGNED 16-bit little-endian stream at its own rate and channel count.
     * `null` when `javax.sound` cannot open or convert it.
     */
    private fun openAudioStream(audioFile: File): AudioInputStream? {
        val rawStream = try {
            AudioSystem.getAudioInputStream(audioFile)
        } catch (e: UnsupportedAudioFileException) {
            return null
        } catch (e: IOException) {
            return null
        }
        val format = rawStream.format
        // An unknown rate or channel count would break resampling and the per-frame byte
        // arithmetic.
        if (format.sampleRate <= 0 || format.channels <= 0) {
            rawStream.close()
            return null
        }

        // This is the layout streamSamples decodes: two bytes per channel, little-endian, in
        // frames of channels × 2 bytes.
        val alignedFormat = AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED,
            format.sampleRate,
            16,
            format.channels,
            format.channels * 2,
            format.sampleRate,
            false,
        )
        if (format.matches(alignedFormat)) return rawStream
        return try {
            // Throws IllegalArgumentException when no installed conversion supports this layout.
            AudioSystem.getAudioInputStream(alignedFormat, rawStream)
        } catch (e: IllegalArgumentException) {
            rawStream.close()
            null // not a convertible PCM layout
        }
    }

    /**
     * Converts [stream] to 16 kHz mono floats, delivering chunks as they decode, and stops once
     * [sampleLimit] samples are delivered. [durationHintMs] is the length that progress assumes
     * when the stream reports none.
     */
    private fun streamSamples(
        stream: AudioInputStream,
        audioChannel: Int?,
        sampleLimit: Int?,
        durationHintMs: Int?,
        onProgress: (state: Float) -> Unit,
        callbackfn: (FloatArray) -> Unit
    ): Long {
        val format = stream.format
        val channels = format.channels
        if (audioChannel != null && audioChannel !in 0 until channels) {
            throw AudioDecodeException.DecodeFailure(
                "channel $audioChannel requested from a $channels-channel file",
            )
        }
        val frameBytes = channels * 2 // 16-bit PCM
        // frameLength is not positive when the length is unknown, and progress then jumps straight
        // to 1.
        val totalFrames = stream.frameLength.takeIf { it > 0 }
            ?: durationHintMs?.let { (it * format.sampleRate / 1000).toLong() }?.takeIf { it > 0 }
        val limit = sampleLimit?.toLong() ?: Long.MAX_VALUE
        val resampler = Resampler(fromRate = format.sampleRate.toInt(), toRate = 16_000)
        // Holds only whole frames: 16,384 frames, e.g. 65,536 bytes for stereo.
        val buffer = ByteArray(16_384 * frameBytes)
        var framesRead = 0L
        var outputSamples = 0L
        while (outputSamples < limit) {
            val bytesRead = readFully(stream, buffer)
            if (bytesRead <= 0) break
            // Integer division drops a trailing partial frame at EOF.
            val frames = bytesRead / frameBytes
            val chunkAtNativeRate = FloatArray(frames) { frame ->
                val offset = frame * frameBytes
                if (audioChannel != null) {
                    readSampleAt(buffer, offset + audioChannel * 2)
                } else {
                    var sum = 0f
                    for (channel in 0 until channels) {
                        sum += readSampleAt(buffer, offset + channel * 2)
                    }
                    // The downmix is the channel mean, e.g. 0.5 and -0.5 give 0.
                    sum / channels
                }
            }
            outputSamples += emitResampled(resampler, callbackfn, chunkAtNativeRate, limit - outputSamples)
            framesRead += frames
            if (totalFrames != null) onProgress((framesRead.toFloat() / totalFrames).coerceIn(0f, 1f))
        }
        if (!resampler.isPassThrough()) {
            // The flushed tail goes out after the last chunk, and never as an empty array.
            val tail = resampler.flush()
            if (tail.isNotEmpty() && outputSamples < limit) {
                callbackfn(tail)
                outputSamples += tail.size
            }
        }
        // Sent even when the length was unknown or the stream was empty.
        onProgress(1f)
        // The count of 16 kHz samples handed to callbackfn.
        return outputSamples
    }

    /** Little-endian signed 16-bit at [offset], as [-1, 1). */
    private fun readSampleAt(buffer: ByteArray, offset: Int): Float {
        val low = buffer[offset].toInt() and 0xFF
        val high = buffer[offset + 1].toInt()
        // Masking the low byte stops sign extension. Bytes 0x00,0x80 give -32768, which is -1.0;
        // 0xFF,0x7F give 32767/32768, just under 1.
        return (((high shl 8) or low).toShort()) / 32768f
    }

    /** Fills [buffer] unless the stream ends early; returns bytes read (< size only at EOF). */
    private fun readFully(stream: AudioInputStream, buffer: ByteArray): Int {
        var offset = 0
        while (offset < buffer.size) {
            val read = stream.read(buffer, offset, buffer.size - offset)
            if (read < 0) break
            offset += read
        }
        return offset
    }

    /** Delivers the resampled chunk, cut short to [remaining] samples. */
    private fun emitResampled(resampler: Resampler, callbackfn: (FloatArray) -> Unit, chunkAtNativeRate: FloatArray, remaining: Long): Long {
        val resampled = if (resampler.isPassThrough()) chunkAtNativeRate else resampler.resample(chunkAtNativeRate)
        val resampledChunk = if (resampled.size > remaining) resampled.copyOf(remaining.toInt()) else resampled
        if (resampledChunk.isEmpty()) return 0
        callbackfn(resampledChunk)
        return resampledChunk.size.toLong()
    }

    companion object
}
