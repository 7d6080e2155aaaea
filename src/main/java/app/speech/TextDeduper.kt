/*
 * Shortens text in which a word, phrase or character sequence repeats many times in a row, keeping
 * only the first copy of each run. collapseRepeatedText splits on whitespace, or into single
 * characters when there are at most two words and eight or more characters.
 * collapseRepeatedPhrases then scans the pieces left to right, comparing lowercased forms that
 * keep only letters, digits and apostrophes.
 */
package app.speech

import java.util.Locale

object TextDeduper {
    fun collapseRepeatedText(text: String, minRepeats: Int = 4, maxPhraseLength: Int = 6): String {
        val trimmed = text.trim()
        val rawWords = trimmed.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (rawWords.size <= 2 && trimmed.length >= 8) {
            // Text with almost no whitespace: collapse repeats character by character
            return collapseRepeatedPhrases(trimmed.map(Char::toString), minRepeats, maxPhraseLength + 2)
                .joinToString("")
        }
        return collapseRepeatedPhrases(rawWords, minRepeats, maxPhraseLength).joinToString(" ")
    }

    private fun collapseRepeatedPhrases(source: List<String>, minRepeats: Int, maxPhraseLength: Int): List<String> {
        val sourceNormalized = source.map { word ->
            word.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() || it == '\'' }
        }
        val sourceOut = ArrayList<String>(source.size)
        var sourceIndex = 0
        while (sourceIndex < source.size) {
            var collapsed = false
            for (phraseLength in 1..maxPhraseLength) {
                // Shorter phrases are tried first, and once minRepeats copies no longer fit,
                // longer lengths cannot fit either; for example, 10 items at index 4 with length 2
                // and minRepeats 4 would need 12.
                if (sourceIndex + phraseLength * minRepeats > source.size) break
                val phrase = sourceNormalized.subList(sourceIndex, sourceIndex + phraseLength)
                // Pieces made only of punctuation normalize to empty and are never collapsed.
                if (phrase.all { it.isEmpty() }) continue

                var run = 1
                while (
                    sourceIndex + phraseLength * (run + 1) <= source.size &&
                    sourceNormalized.subList(
                        sourceIndex + phraseLength * run,
                        sourceIndex + phraseLength * (run + 1),
                    ) == phrase
                ) {
                    run += 1
                }

                // The first phrase length that repeats often enough wins
                if (run >= minRepeats) {
                    // Keeps the first copy as written, so "go Go go go go home" with minRepeats 4
                    // becomes "go home".
                    sourceOut.addAll(source.subList(sourceIndex, sourceIndex + phraseLength))
                    sourceIndex += phraseLength * run
                    collapsed = true
                    break
                }
            }

            if (!collapsed) {
                sourceOut.add(source[sourceIndex])
                sourceIndex += 1
            }
        }
        return sourceOut
    }
}
