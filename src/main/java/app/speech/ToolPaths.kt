/*
 * Reads the tools folder from a JVM system property, so it must be set before findTool is called.
 */
package app.speech

object ToolPaths {
    /** The system property that names the folder the bundled audio tool was extracted to. */
    const val TOOLS_PROPERTY = "app.speech.tools"

    /** That folder, or null when the property is unset. */
    fun findTool(): String? = System.getProperty(TOOLS_PROPERTY)
}
