/*
 * Converts one audio file by launching the bundled tool at exe as a child process through
 * ProcessRunner; the arguments carry every setting, so each call stands alone.
 */
package app.speech

import java.io.File

/** Windows converter backed by the bundled audio tool at [exe]. */
class ExeConverter(private val exe: File) : AudioConverter {
    override fun convert(input: File, output: File, sampleRate: Int, mono: Boolean) {
        // The tool takes the input, the output and the sample rate, then --mono to mix down.
        val args = mutableListOf(exe.absolutePath, input.absolutePath, output.absolutePath, "$sampleRate")
        if (mono) args += "--mono"
        ProcessRunner.run(args, input)
    }
}
