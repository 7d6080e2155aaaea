/*
 * Converts audio by running the afconvert tool, asking for a WAVE file of little-endian 16-bit
 * samples at the given rate.
 */
package app.speech

import java.io.File

/** macOS converter backed by the system afconvert tool. */
class AfconvertConverter(
    val executable: File = File("/usr/bin/afconvert")
) : AudioConverter {
    override fun convert(input: File, output: File, sampleRate: Int, mono: Boolean) {
        val args = mutableListOf(executable.absolutePath, "-f", "WAVE", "-d", "LEI16@$sampleRate")
        if (mono) args += listOf("-c", "1")
        args += input.absolutePath
        args += output.absolutePath
        // A nonzero exit status raises an IOException that names the input file.
        ProcessRunner.run(args, input)
    }
}
