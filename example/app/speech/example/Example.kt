/*
 * Transcribes the WAV named by the second argument with the primary model kept in the folder named
 * by the first, printing each segment's span in ms and its text, then the language the result
 * reports.
 */
package app.speech.example

import app.speech.ModelCatalog
import app.speech.ModelDownloader
import app.speech.Transcriber
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * Transcribes a WAV with the primary model: `<models folder> <wav>`. No language is asked for,
 * so it is picked while transcribing.
 */
fun main(args: Array<String>) = runBlocking {
    val transcriber = Transcriber(ModelDownloader(File(args[0])))
    val result = transcriber.transcribe(File(args[1]), ModelCatalog.primaryModel())
    for (segment in result.segments) {
        println("${segment.startMs}-${segment.endMs} ms: ${segment.text}")
    }
    println("language: ${result.language}")
}
