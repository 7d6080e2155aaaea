/*
 * Example: "[BLANK_AUDIO] ..." loses its tag and leaves only dots and spaces, so it counts as
 * blank, while "(laughs) hi" does not.
 */
package app.speech

object BlankChecker {
    /** Bracketed non-speech tags such as `[BLANK_AUDIO]`, `(music)` or `*sighs*`. */
    private val tags = Regex("""\[[^\]]*]|\([^)]*\)|\*[^*]*\*""")

    /** True when no letter or digit is left once the non-speech tags are taken out. */
    fun isBlank(text: String): Boolean = text.replace(tags, "").none { it.isLetterOrDigit() }
}
