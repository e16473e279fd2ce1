/*
 * Wraps a URL as a no-argument callback that passes it to openUrlInBrowser.
 */
package ui

internal class OpenUrlAction(private val url: String) : () -> Unit {
    override fun invoke() = openUrlInBrowser(url)
}
