package app.speech

import java.io.File

/**
 * Converts audio to a 16-bit PCM WAV. A platform implementation is obtained from
 * [ConverterFactory.create].
 */
interface AudioConverter {
    /** Writes a 16-bit PCM WAV at [sampleRate] Hz, mono if [mono]. */
    fun convert(input: File, output: File, sampleRate: Int, mono: Boolean)

    companion object ConverterFactory {
        /**
         * The platform converter for this OS, or null when none is available on this host.
         * macOS uses the system afconvert; Windows uses the bundled audio tool wrapped in a
         * [FallbackConverter]; other systems return null. [extractedToolsDirectory] is where the
         * bundled tool is looked up.
         */
        fun create(extractedToolsDirectory: File? = ToolPaths.findTool()?.let(::File)): AudioConverter? {
            // A missing os.name is treated as empty and matches neither prefix, so create returns
            // null.
            val os = System.getProperty("os.name") ?: ""
            return when {
                // Returns null when afconvert is absent or not executable, instead of failing at
                // conversion time.
                os.startsWith("Mac") -> AfconvertConverter().takeIf { it.executable.canExecute() }
                os.startsWith("Windows") -> {
                    val exe = extractedToolsDirectory?.let { File(it, "murmur-audio.exe") }
                    // Returns null when there is no tools directory or the bundled tool is not
                    // executable.
                    if (exe != null && exe.canExecute()) FallbackConverter(ExeConverter(exe)) else null
                }
                else -> null
            }
        }
    }
}
