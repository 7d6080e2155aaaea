package app.speech

import java.io.File
import java.io.IOException

/** Shared process-launch helper for converters. Runs a command to completion or fails. */
object ProcessRunner {
    fun run(command: List<String>, input: File) {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // Output is read fully before waitFor, so a full pipe cannot stall the child; stderr is
        // merged in.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        if (process.waitFor() != 0) {
            throw IOException("${input.name}: ${output.trim().ifEmpty { "conversion failed" }}")
        }
    }
}
