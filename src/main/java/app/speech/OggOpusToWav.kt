package app.speech

import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Converts Ogg Opus audio to 16-bit PCM WAV. Concentus decodes the Opus packets; a [Resampler]
 * per output channel brings the 48 kHz Opus rate to the target rate. With mixToMono the channels
 * are mixed down to one.
 *
 * Streaming by design: packets are decoded, resampled and written as they are read, so a
 * long recording converts in constant memory.
 */
object OggOpusToWav {

    private val OGG_MAGIC = "OggS".toByteArray()
    private val OPUS_HEAD_MAGIC = "OpusHead".toByteArray()

    /** Cheap check that [file] starts with an OggS page carrying an OpusHead packet. */
    fun isOggOpus(file: File): Boolean = try {
        // 290 bytes covers the 27-byte page header, up to 255 lacing bytes and the 8-byte OpusHead
        // magic (27 + 255 + 8).
        val head = ByteArray(290)
        val read = file.inputStream().use { readFully(it, head) }
        // Byte 26 is the page's segment count, so the first packet begins right after the lacing
        // table at 27 + count.
        read >= 27 && head.matchesAt(OGG_MAGIC, 0) &&
            read >= 27 + (head[26].toInt() and 0xff) + OPUS_HEAD_MAGIC.size &&
            head.matchesAt(OPUS_HEAD_MAGIC, 27 + (head[26].toInt() and 0xff))
    } catch (e: IOException) {
        false
    }

    fun convert(input: File, output: File, targetRate: Int, mixToMono: Boolean) {
        var header: OpusHeader? = null
        var decoder: OpusDecoder? = null
        var pcm = ShortArray(0)
        var resamplers: List<Resampler> = emptyList()
        var skip = 0L // pre-skip samples still to discard at the stream start
        var end = Long.MAX_VALUE // granule at the end packet; trims the encoder's tail padding
        var written = 0L
        var packetIndex = 0

        val writer = WavWriter(output)
        try {
            input.inputStream().buffered().use { stream ->
                readOggPackets(stream) { packet, granule, isLast ->
                    packetIndex++
                    when (packetIndex) {
                        1 -> {
                            val parsed = parseOpusHead(packet, input.name)
                            header = parsed
                            // Opus always decodes at 48 kHz, whatever rate the header reports.
                            decoder = OpusDecoder(48_000, parsed.channels)
                            if (parsed.gain != 0) decoder!!.setGain(parsed.gain)
                            // 5760 frames per channel is 120 ms at 48 kHz.
                            pcm = ShortArray(5760 * parsed.channels) // 120 ms, the Opus maximum
                            val out = if (mixToMono) 1 else parsed.channels
                            resamplers = List(out) { Resampler(48_000, targetRate) }
                            skip = parsed.preSkip.toLong()
                        }
                        2 -> Unit // OpusTags
                        else -> {
                            val h = header!!
                            // The final granule still counts pre-skip samples, so subtracting it
                            // gives the frames to keep. For example, granule 48312 with pre-skip
                            // 312 keeps 48000.
                            if (isLast) end = (granule - h.preSkip).coerceAtLeast(0)
                            val samplesPerChannel =
                                decoder!!.decode(packet, 0, packet.size, pcm, 0, pcm.size / h.channels, false)
                            // Pre-skip is taken from the front of the first packets. For example,
                            // pre-skip 312 on a 960-frame packet drops 312 and keeps 648.
                            val drop = skip.coerceAtMost(samplesPerChannel.toLong()).toInt()
                            skip -= drop
                            // Clamping to end - written keeps the total at the end granule and
                            // never above it.
                            val keep = (samplesPerChannel - drop).toLong()
                                .coerceAtMost((end - written).coerceAtLeast(0)).toInt()
                            if (keep > 0) {
                                val floats = toFloatChannels(pcm, drop, keep, h.channels, mixToMono)
                                writer.writeSamples(floats.mapIndexed { i, ch -> resamplers[i].resample(ch) })
                                written += keep
                            }
                        }
                    }
                }
            }
        } catch (e: OpusException) {
            writer.abort()
            throw IOException("${input.name}: damaged Opus audio (${e.message})", e)
        } catch (e: IOException) {
            writer.abort()
            throw e
        }

        if (header == null) {
            writer.abort()
            throw IOException("${input.name} is not an Ogg Opus file")
        }
        // Resampler tails must be written before writeHeader, which closes the stream and freezes
        // dataSize.
        writer.writeSamples(resamplers.map { it.flush() })
        writer.writeHeader(resamplers.size, targetRate)
        // written counts 48 kHz frames before resampling.
        if (written == 0L) throw IOException("${input.name} holds no audio")
    }

    /** Deinterleaves [frames] frames of 16-bit PCM into per-channel float arrays, mixing to mono if asked. */
    private fun toFloatChannels(
        samples: ShortArray,
        start: Int,
        frames: Int,
        channels: Int,
        mixToMono: Boolean,
    ): List<FloatArray> = if (mixToMono) {
        val mono = FloatArray(frames) { i ->
            var sum = 0
            for (ch in 0 until channels) sum += samples[(start + i) * channels + ch]
            // Averages the channels. Stereo 16384 and -16384 gives 0. The Int sum cannot overflow
            // for one or two channels.
            sum / (32768f * channels)
        }
        listOf(mono)
    } else {
        List(channels) { ch -> FloatArray(frames) { i -> samples[(start + i) * channels + ch] / 32768f } }
    }

    private class OpusHeader(val channels: Int, val preSkip: Int, val gain: Int)

    /** Parses the OpusHead identification header. */
    private fun parseOpusHead(bytes: ByteArray, fileName: String): OpusHeader {
        if (bytes.size < 19 || !bytes.matchesAt(OPUS_HEAD_MAGIC, 0)) {
            throw IOException("$fileName is not an Ogg Opus file")
        }
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val version = bytes[8].toInt() and 0xff
        val channels = bytes[9].toInt() and 0xff
        // Pre-skip is unsigned 16-bit, while the gain at offset 16 is signed.
        val preSkip = bb.getShort(10).toInt() and 0xffff
        val gain = bb.getShort(16).toInt() // output gain, applied by the decoder
        val mapping = bytes[18].toInt() and 0xff
        if (version >= 16) throw IOException("$fileName: Ogg Opus version $version is not supported")
        // Mapping family 0 only allows mono or stereo.
        if (mapping != 0 || channels !in 1..2) {
            throw IOException("$fileName: Opus with $channels channels (mapping family $mapping) is not supported")
        }
        return OpusHeader(channels, preSkip, gain)
    }

    /**
     * Streams decoded Ogg pages and yields complete Opus packets. Only the first logical stream
     * is read; pages from any other serial are ignored.
     */
    private fun readOggPackets(stream: InputStream, onPacket: (ByteArray, Long, Boolean) -> Unit) {
        val pageHeader = ByteArray(27)
        val packet = ByteArrayOutputStream()
        var streamSerial: Int? = null

        while (readFully(stream, pageHeader) >= 27) {
            if (!pageHeader.matchesAt(OGG_MAGIC, 0)) throw IOException("damaged Ogg page")
            val bb = ByteBuffer.wrap(pageHeader).order(ByteOrder.LITTLE_ENDIAN)
            val headerType = pageHeader[5].toInt()
            val granule = bb.getLong(6)
            val serial = bb.getInt(14)
            val segmentCount = pageHeader[26].toInt() and 0xff

            val lacing = ByteArray(segmentCount)
            if (readFully(stream, lacing) < segmentCount) return
            val dataLength = lacing.sumOf { it.toInt() and 0xff }
            val data = ByteArray(dataLength)
            val dataRead = readFully(stream, data)

            // The first page's serial fixes the logical stream for the rest of the file.
            if (streamSerial == null) streamSerial = serial
            if (serial != streamSerial) {
                // Pages of other streams are still read in full, so the next page header stays
                // aligned.
                if (dataRead < dataLength) return
                continue // skip pages of any other stream
            }
            // Without the continuation flag, any unfinished packet left from the previous page is
            // discarded.
            if (headerType and 0x01 == 0) packet.reset() // a page without the continuation flag starts a fresh packet

            val isLastPage = headerType and 0x04 != 0
            var offset = 0
            for (segment in lacing) {
                val len = segment.toInt() and 0xff
                // Truncated page data ends reading and no partial packet is emitted.
                if (offset + len > dataRead) return
                packet.write(data, offset, len)
                offset += len
                // A 255-byte segment means the packet continues, possibly onto the next page.
                if (len < 255) { // a segment shorter than 255 bytes completes the packet
                    onPacket(packet.toByteArray(), granule, isLastPage)
                    packet.reset()
                }
            }
            // Stops after the end-of-stream page (flag 0x04) or after a short read.
            if (isLastPage || dataRead < dataLength) return
        }
    }

    /** Reads until [buffer] is full or the stream ends; returns the byte count actually read. */
    private fun readFully(stream: InputStream, buffer: ByteArray): Int {
        var total = 0
        while (total < buffer.size) {
            val read = stream.read(buffer, total, buffer.size - total)
            if (read < 0) break
            total += read
        }
        return total
    }

    private fun ByteArray.matchesAt(signature: ByteArray, at: Int): Boolean {
        if (size < at + signature.size) return false
        for (i in signature.indices) if (this[at + i] != signature[i]) return false
        return true
    }

    /** Streams a WAV file: a 44-byte header placeholder, data appended as it decodes, size patched in at the end. */
    private class WavWriter(private val file: File) {
        private val output = file.outputStream().buffered(65536)
        private var dataSize = 0L
        private var buffer = ByteArray(0)

        init {
            output.write(ByteArray(44)) // real header is patched in by writeHeader()
        }

        fun writeSamples(channelsData: List<FloatArray>) {
            // Only the shortest channel's length is written, and extra samples in longer arrays
            // are dropped.
            val frames = channelsData.minOf { it.size }
            val byteCount = frames * channelsData.size * 2
            if (buffer.size < byteCount) buffer = ByteArray(byteCount)
            var j = 0
            for (i in 0 until frames) {
                for (ch in channelsData) {
                    // A value of 1.0 scales to 32768 and clamps to 32767.
                    val sample = (ch[i] * 32768f).toInt().coerceIn(-32768, 32767)
                    // Little-endian: low byte first.
                    buffer[j++] = sample.toByte()
                    buffer[j++] = (sample shr 8).toByte()
                }
            }
            output.write(buffer, 0, byteCount)
            dataSize += byteCount
        }

        /** Closes the stream and patches the real 16-bit PCM WAV header over the placeholder. */
        fun writeHeader(channels: Int, sampleRate: Int) {
            // Closing flushes the buffered data before the header is patched through a second
            // handle.
            output.close()
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            // The RIFF size is 36 + data bytes. For example, one second of mono 16 kHz is 32000 +
            // 36 = 32036.
            header.put("RIFF".toByteArray()).putInt((36 + dataSize).toInt())
            header.put("WAVE".toByteArray())
            header.put("fmt ".toByteArray()).putInt(16).putShort(1)
                .putShort(channels.toShort()).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
            header.put("data".toByteArray()).putInt(dataSize.toInt())
            // Overwrites the first 44 bytes in place and leaves the data after them untouched.
            RandomAccessFile(file, "rw").use { it.write(header.array()) }
        }

        fun abort() {
            // A failed close is ignored so the partial file is still deleted.
            runCatching { output.close() }
            file.delete()
        }
    }
}
