/*
 * Runs SpeakerDiarizer end to end on tone audio written to WAV, checking turns, embeddings and
 * progress, and that audio under a second yields nothing.
 */
package app.speech

import app.speech.SpeakerDiarizer.Turn
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SpeakerDiarizerTest {
    @TempDir
    lateinit var dir: File

    private fun diarizer(): SpeakerDiarizer {
        val models = File(dir, "models")
        val spec = ModelCatalog.speakerDiarizationModel()
        // Each file is created at the catalog's exact size, which is what the installed check
        // compares.
        for (file in spec.files) Tones.placeholder(File(models, "${spec.id}/${file.fileName}"), file.size)
        Tones.installVad(models)
        return SpeakerDiarizer(ModelDownloader(models))
    }

    @Test
    fun `two voices taking turns are told apart, and a short fragment is merged`() {
        // Voices in the 0-500 Hz band (300 Hz) and the 1000-1500 Hz band (1200 Hz), after a
        // fragment at 2200 Hz.
        val wav = Tones.writeWav(
            File(dir, "talk.wav"),
            Tones.speech(20 to 0.5, null to 0.6, 1 to 2.0, null to 0.6, 10 to 2.4, null to 0.6, 1 to 2.4),
        )
        val progress = ArrayList<Float>()

        val result = diarizer().diarize(wav, null) { progress += it }

        // Turns follow the tone layout in ms: a 0.5 s fragment, 0.6 s gaps, then 2.0, 2.4 and 2.4
        // s of voice; the 2200 Hz fragment joins speaker 0, and the 1200 Hz voice alone is speaker
        // 1.
        assertEquals(
            listOf(Turn(0, 500, 0), Turn(1100, 3100, 0), Turn(3700, 6100, 1), Turn(6700, 9100, 0)),
            result.turns,
        )
        assertEquals(setOf(0, 1), result.embeddings.keys)
        assertEquals(0f, SpeakerDiarizer.cosineSimilarity(result.embeddings.getValue(0), result.embeddings.getValue(1)))
        assertEquals(1f, progress.last())
    }

    @Test
    fun `under a second of audio gives an empty result`() {
        val wav = Tones.writeWav(File(dir, "short.wav"), Tones.speech(1 to 0.9))

        val result = diarizer().diarize(wav, null) {}

        assertTrue(result.turns.isEmpty() && result.embeddings.isEmpty())
    }
}
