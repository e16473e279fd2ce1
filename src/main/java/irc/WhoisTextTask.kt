/*
 * Deferred action that adds one system line of text to the main buffer.
 */
package irc

import data.MessageKind

internal class WhoisTextTask(
    private val text: String,
) : () -> Unit {
    override fun invoke() {
        ConnectionManager.addMainLine(MessageKind.SYSTEM, null, text)
    }
}
