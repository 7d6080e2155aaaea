package app.speech

object TextFormatter {

    /**
     * Trims and lowercases [text], collapsing runs of spaces, then capitalizes the first word and the
     * pronoun "I" including its apostrophe forms ("I'm", "I'll").
     */
    fun formatText(text: String): String {
        // Splits on spaces only, so tabs and newlines stay inside words.
        val words = text.trim().lowercase().split(' ').filter { it.isNotEmpty() }
        if (words.isEmpty()) return ""

        return words.mapIndexed { index, word ->
            when {
                word == "i" || word.startsWith("i'") -> "I" + word.drop(1) // the pronoun and apostrophe starts
                index == 0 -> word.replaceFirstChar { it.uppercaseChar() } // the first letter
                else -> word // unchanged
            }
        }.joinToString(" ")
    }
}
