package app.speech

object LanguageDetector {

    /** Languages that may plausibly appear next to English. */
    private val commonLanguages = setOf(
        "en", "ur", "ar", "hi", "pa", "bn", "fa", "tr", "id", "ms", "zh", "ja", "ko",
        "es", "fr", "de", "pt", "it", "nl", "ru", "uk", "pl", "sv", "vi", "th", "sw",
    )

    /** Pairs of languages that are easily confused with each other. */
    private val confusablePairs = mapOf("ur" to "hi", "hi" to "ur")

    /** The language with the largest total duration, ignoring unlabelled entries; `null` when none is labelled. */
    fun dominantLanguage(durations: List<Pair<String?, Long>>): String? =
        durations.filter { it.first != null }
            .groupBy({ it.first!! }, { it.second })
            .maxByOrNull { it.value.sum() }
            ?.key

    /**
     * Languages other than the dominant one that count as minor: the dominant language's confusable partner, and
     * those with at most 10% of the total duration. Next to an English dominant, languages in [expected] are kept;
     * English itself is never minor next to another dominant language.
     */
    fun minorLanguages(
        durations: List<Pair<String?, Long>>,
        expected: Set<String> = commonLanguages,
    ): Set<String> {
        val dominant = dominantLanguage(durations) ?: return emptySet()
        // Shares are taken over all durations, unlabelled ones included; the floor of 1 avoids
        // dividing by zero.
        val total = durations.sumOf { it.second }.coerceAtLeast(1L)
        return durations.filter { it.first != null }
            .groupBy({ it.first!! }, { it.second })
            .filter { (key, values) ->
                val small = values.sum().toDouble() / total <= 0.1
                key != dominant && when {
                    // The partner counts as minor at any share.
                    confusablePairs[dominant] == key -> true
                    // With English dominant, a small share is minor only outside expected: with en
                    // 900 and fr 100, fr is kept.
                    dominant == "en" -> small && key !in expected
                    key == "en" -> false
                    else -> small
                }
            }
            .keys
    }

    /**
     * The most frequent label, counting its confusable partner's votes too, when that reaches two thirds of all
     * non-null labels; `null` otherwise.
     */
    fun majorityLanguage(labels: List<String?>): String? {
        val counts = labels.filterNotNull().groupingBy { it }.eachCount()
        val (top, topCount) = counts.maxByOrNull { it.value } ?: return null
        val combined = topCount + (confusablePairs[top]?.let { counts[it] } ?: 0)
        // With ur 3, hi 2 and en 1, ur's 3 plus hi's 2 is 5 of 6, at least 4, so the result is
        // "ur".
        return top.takeIf { combined >= 2.0 / 3 * counts.values.sum() }
    }

    /** Strips token markers such as `<|en|>` and lowercases the code; `null` for null or empty input. */
    fun normalizeCode(raw: String?): String? =
        raw?.trim('<', '|', '>', ' ')?.lowercase()?.ifEmpty { null }
}
