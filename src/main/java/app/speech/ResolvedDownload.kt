/*
 * Pairs a download URL with request headers, which default to an empty map.
 */
package app.speech

data class ResolvedDownload(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
)
