package app.speech

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64

/**
 * Converts between readable text and filler text, in which each byte is written as the char
 * U+F700 + byte, and keeps repaired copies of line files whose lines start with a Base64 field.
 */
object ByteTextCodec {

    /**
     * The filler range is exactly 256 code points, one for each byte value 0..255.
     */
    private fun Char.isPrivateUse(): Boolean = this.code in 0xF700..0xF7FF

    /**
     * Returns a copy of [file] with every line passed through [repairLine]. The copy is stored next
     * to [file] and rebuilt only when [file] is newer than it.
     */
    @Synchronized
    fun cachedBytesFile(file: File): File {
        val cache = File(file.parentFile, "${file.nameWithoutExtension}.bytes-v1.txt")
        // An empty or older cache is rebuilt; equal timestamps count as fresh.
        if (cache.isFile && cache.length() > 0L && cache.lastModified() >= file.lastModified()) {
            return cache
        }
        // Writing to a .part file and then moving it atomically keeps readers from seeing a
        // half-written cache.
        val partial = File(cache.parentFile, "${cache.name}.part")
        // Every output line, including the last, ends with a single \n.
        partial.writeText(file.readLines().joinToString(separator = "\n", postfix = "\n") { line ->
            normalizeLine(line)
        })
        Files.move(
            partial.toPath(),
            cache.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
        return cache
    }

    /**
     * Replaces each filler char with its byte, keeps every other char as its UTF-8 bytes, and
     * decodes the result as UTF-8, dropping malformed sequences.
     */
    fun encode(text: String): String {
        // Fast path: no filler chars at all (pure ASCII or real non-PUA UTF-8 text).
        if (text.none { it.isPrivateUse() }) return text

        // Initial capacity assumes at most three UTF-8 bytes per UTF-16 unit.
        val out = ByteArrayOutputStream(text.length * 3)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c.isPrivateUse()) {
                // Example: U+F741 is written as byte 0x41.
                out.write(c.code - 0xF700)
                i++
                continue
            }
            // A surrogate pair is written as one code point.
            val end = if (c.isHighSurrogate() && i + 1 < text.length) i + 2 else i + 1
            out.write(text.substring(i, end).toByteArray(Charsets.UTF_8))
            i = end
        }
        // Bytes taken from filler chars may form invalid UTF-8; such bytes are dropped, not
        // replaced.
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.IGNORE)
            .onUnmappableCharacter(CodingErrorAction.IGNORE)
        return decoder.decode(ByteBuffer.wrap(out.toByteArray())).toString()
    }

    /**
     * For a line `<base64> <rest>`, re-encodes the Base64 field so that each of its decoded bytes
     * becomes a filler char. Lines without such a field, and fields that already decode to valid
     * UTF-8 without filler chars, are returned unchanged.
     */
    fun repairLine(text: String): String {
        val separator = text.lastIndexOf(' ')
        // A line with no space, or whose only space comes first, is returned unchanged.
        if (separator <= 0) return text
        val token = text.substring(0, separator)
        // If the field is not valid Base64, the line is returned unchanged.
        val bytes = try {
            Base64.getDecoder().decode(token)
        } catch (_: IllegalArgumentException) {
            return text
        }
        val strictUtf8 = try {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: java.nio.charset.CharacterCodingException) {
            null
        }
        // Valid UTF-8 without filler chars is already readable; keep the line as it is.
        if (strictUtf8 != null && strictUtf8.none { it.isPrivateUse() }) return text
        // Example: bytes C3 28 become U+F7C3 U+F728, three UTF-8 bytes each, so the re-encoded
        // field grows.
        val mojibake = CharArray(bytes.size) { index ->
            ('\uF700'.code + (bytes[index].toInt() and 0xFF)).toChar()
        }.concatToString()
        val repaired = Base64.getEncoder()
            .encodeToString(mojibake.toByteArray(Charsets.UTF_8))
        // substring(separator) keeps the space and the rest of the line.
        return repaired + text.substring(separator)
    }

    private fun normalizeLine(line: String): CharSequence {
        val trimmed = line.trimEnd('\r')
        val separator = trimmed.lastIndexOf(' ')
        return if (separator <= 0) trimmed
        else repairLine(trimmed)
    }

}
